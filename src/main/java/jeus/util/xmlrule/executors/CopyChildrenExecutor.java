/*
 * Runs copy-children. It pairs nodes selected by operand 0 with nodes selected by operand 2 and
 * deep-copies every child of each source node, appending the copies after the existing children of
 * its partner. The destination document and cursor pairing follow copy-as-child, but operand 2 is
 * evaluated as a node set, and nothing is created when it matches nothing. The source nodes keep
 * their children. XPath errors become InvalidRuleException with the rule line.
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * copy-children $src "child::resources" $dest(child::resources)
 */
public class CopyChildrenExecutor implements OpExecutor {
  private static final String COMMAND_NAME = "copy-children";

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

    if (arg1.getVarName() != null) {
      throw new InvalidRuleException("[line:" + opLine.getLineNumber() + "] 1st operand of " + COMMAND_NAME + " operations cannot have a variable name");
    }

    // A variable on the second operand names the destination document, paired as in copy-as-child.
    String varName2 = arg2.getVarName();
    NodeList currentNodeList2 = null;
    Document doc2 = doc;
    if (varName2 != null) {
      Object varValue2 = ctx.getVariable(varName2);

      if (!(varValue2 instanceof Document)) {
        throw new InvalidRuleException("[line:" + opLine.getLineNumber() + "] " + COMMAND_NAME + " operations needs DOM type variable");
      }

      doc2 = (Document) varValue2;
      currentNodeList2 = (NodeList) ctx.peekCursor(varName2);
      if (currentNodeList2 == null || currentNodeList2.getLength() == 0) {
        currentNodeList2 = new XMLRuleUtil.SingleNodeList(doc2);
      }

      // Several destination contexts that differ in count from the source contexts leave nothing
      // to pair, so the line silently does nothing; for example, 2 source and 4 destination
      // contexts.
      if (currentNodeList2.getLength() > 1 && currentNodeList2.getLength() != currentNodeList.getLength()) {
        return;
      }
    } else {
      varName2 = varName;
    }

    for (int cursorLoopIndex = 0; cursorLoopIndex < currentNodeList.getLength(); cursorLoopIndex++) {
      Node currentNode = currentNodeList.item(cursorLoopIndex);
      Node currentNode2 = currentNode;
      if (currentNodeList2 != null) {
        // A single destination context serves all source contexts; otherwise they pair by index.
        currentNode2 = currentNodeList2.getLength() == 1 ? currentNodeList2.item(0) : currentNodeList2.item(cursorLoopIndex);
      }

      try {
        XPathExpression expr = ctx.getXPath(varName).compile(arg1.getValue());
        NodeList nodes = (NodeList) expr.evaluate(currentNode, XPathConstants.NODESET);
        if (nodes.getLength() == 0) {
          // A context whose source path matches nothing is skipped before the destination path is
          // evaluated.
          continue;
        }

        // An empty or absent second path copies into the destination context node itself.
        NodeList nodes2 = new XMLRuleUtil.SingleNodeList(currentNode2);
        if (arg2.getValue() != null && arg2.getValue().length() > 0) {
          expr = ctx.getXPath(varName2).compile(arg2.getValue());
          // A destination path that matches nothing is not created: it yields zero destinations,
          // so the count check below skips this context.
          nodes2 = (NodeList) expr.evaluate(currentNode2, XPathConstants.NODESET);
        }

        // Sources and destinations pair by index, so unequal counts skip this context.
        if (nodes.getLength() != nodes2.getLength()) {
          continue;
        }

        // Two selected sources and two selected destinations pair in document order: children of
        // the first source go to the first destination, and children of the second go to the
        // second.
        for (int i = 0; i < nodes.getLength(); i++) {
          Node node = nodes.item(i);
          Node node2 = nodes2.item(i);

          // The count is taken first, so copies appended to node itself are not copied again.
          NodeList childNodes = node.getChildNodes();
          int childCount = childNodes.getLength();
          for (int j = 0; j < childCount; j++) {
            // Every child is imported deeply, text nodes included, such as whitespace between
            // elements; the source node's attributes are not children and are not copied.
            node2.appendChild(doc2.importNode(childNodes.item(j), true));
          }
        }
      } catch (XPathExpressionException e) {
        throw new InvalidRuleException("[line:" + opLine.getLineNumber() + "] error occurred while evaluating xpath expression : " + e.getMessage(), e);
      }
    }
  }
}
