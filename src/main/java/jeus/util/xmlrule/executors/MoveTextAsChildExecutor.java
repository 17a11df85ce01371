/*
 * Wraps a node's text in a new first child element. For each cursor node, every node selected by
 * the first operand's XPath has its first non-blank text child removed. In its place, an element
 * named by the second operand, holding the trimmed text, is put at the front of the node's
 * children. Nodes without such text are left alone, and XPath errors become InvalidRuleException
 * tagged with the rule line.
 */
package jeus.util.xmlrule.executors;

import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import jeus.util.xmlrule.InvalidRuleException;
import jeus.util.xmlrule.OpExecutor;
import jeus.util.xmlrule.OpLine;
import jeus.util.xmlrule.Operand;
import jeus.util.xmlrule.RuleContext;
import jeus.util.xmlrule.XMLRuleUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MoveTextAsChildExecutor implements OpExecutor {
  private static final String COMMAND_NAME = "move-text-as-child";

  @Override public String getCommandName() {
    return COMMAND_NAME;
  }

  @Override public void execute(RuleContext ctx, OpLine opLine) throws InvalidRuleException {
    String varName = opLine.getOperation().getVarName();
    Object varValue = ctx.getVariable(varName);

    if (!(varValue instanceof Document)) {
      throw new InvalidRuleException("[line:" + opLine.getLineNumber() + "] " + COMMAND_NAME + " operations needs DOM type variable");
    }

    Document doc = (Document) varValue;

    NodeList currentNodeList = (NodeList) ctx.peekCursor(varName);
    if (currentNodeList == null || currentNodeList.getLength() == 0) {
      currentNodeList = new XMLRuleUtil.SingleNodeList(doc);
    }

    List<Operand> operandList = opLine.getOperands();

    if (operandList == null || operandList.size() != 2) {
      throw new InvalidRuleException("[line:" + opLine.getLineNumber() + "] " + COMMAND_NAME + " operations needs two operands");
    }

    Operand arg1 = operandList.get(0);
    Operand arg2 = operandList.get(1);

    // Only the path operand is checked; the second operand is taken as a literal element name.
    if (arg1.getVarName() != null) {
      throw new InvalidRuleException("[line:" + opLine.getLineNumber() + "] Operand of " + COMMAND_NAME + " operations cannot have a variable name");
    }

    // 1. This executor should be executed under the $.. context.
    // 2. $dest is the first operand.
    for (int cursorLoopIndex = 0; cursorLoopIndex < currentNodeList.getLength(); cursorLoopIndex++) {
      Node currentNode = currentNodeList.item(cursorLoopIndex);

      try {
        XPathExpression expr = ctx.getXPath(varName).compile(arg1.getValue());
        Object result = expr.evaluate(currentNode, XPathConstants.NODESET);
        NodeList nodes = (NodeList) result;
        if (nodes.getLength() == 0) {
          continue;
        }

        for (int i = 0; i < nodes.getLength(); i++) {
          Node node = nodes.item(i);

          NodeList children = node.getChildNodes();
          Node textNode = null;
          // Scanning stops at the first text child that is not whitespace-only, so indentation
          // between elements is passed over and any later text children stay where they are.
          for (int childIndex = 0; childIndex < children.getLength(); childIndex++) {
            Node childNode = children.item(childIndex);
            // Only TEXT_NODE counts; CDATA sections have their own node type and are never moved.
            if (childNode.getNodeType() != Node.TEXT_NODE) {
              continue;
            }
            if (!childNode.getNodeValue().trim().isEmpty()) {
              textNode = childNode;
              break;
            }
          }
          if (textNode != null) {
            String elementTag = arg2.getValue();
            // Trimming drops surrounding whitespace, so "\n  foo  " becomes "foo".
            String elementValue = textNode.getNodeValue().trim();

            // remove the text node.
            node.removeChild(textNode);

            // add the element
            Element newElement = doc.createElement(elementTag);
            newElement.appendChild(doc.createTextNode(elementValue));
            // Inserting before the first child puts the element at the front even when the text
            // followed other children. On a node left with no children, insertBefore with a null
            // reference simply appends.
            node.insertBefore(newElement, node.getFirstChild());
          }
        }
      } catch (XPathExpressionException e) {
        throw new InvalidRuleException("[line:" + opLine.getLineNumber() + "] error occurred while evaluating xpath expression : " + e.getMessage(), e);
      }
    }
  }
}
