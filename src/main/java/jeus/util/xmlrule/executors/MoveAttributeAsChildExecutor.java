/*
 * Turns an attribute into a child element. For each cursor node, every node selected by the first
 * operand's XPath loses the attribute named by the second operand and gains a new last child
 * element holding that attribute's value. When the attribute is missing, the element is still
 * added and carries the last operand as a default value. With three operands the attribute name
 * doubles as the element name; with four, the third operand names the element.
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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * move-attr-as-child $deloc
 *       "child::endpoint/@oc4j" as-attr jeus-endpoint => "group" update-method="default"
 *
 * move-attr-as-child $deloc
 *       "child::endpoint/@jeus-endpoint" => "group" param1 update-method="default"
 */
public class MoveAttributeAsChildExecutor implements OpExecutor {
  private static final String COMMAND_NAME = "move-attr-as-child";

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

    if (operandList == null || !(operandList.size() == 3 || operandList.size() == 4)) {
      throw new InvalidRuleException("[line:" + opLine.getLineNumber() + "] " + COMMAND_NAME + " operations needs three or four operands");
    }

    Operand arg1 = operandList.get(0);
    Operand arg2 = operandList.get(1);
    Operand arg3 = operandList.get(2);
    Operand arg4;
    // With three operands the roles shift: the third becomes the default value, and a copy of the
    // attribute operand becomes the element tag. For example, (path, "port", "80") adds
    // <port>80</port> when @port is absent.
    if (operandList.size() == 3) {
      arg4 = arg3;
      arg3 = new Operand(arg2.getVarName(), arg2.getValue());
    } else {
      arg4 = operandList.get(3);
    }

    // Only the path operand is checked for a variable name; the others are read purely as literal
    // values.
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
          NamedNodeMap attrs = node.getAttributes();
          // Nodes without an attribute map, such as text nodes, are skipped.
          if (attrs == null) {
            continue;
          }

          // The attribute may be absent; then the default value from arg4 is used.
          Node targetAttr = attrs.getNamedItem(arg2.getValue());

          String elementTag = arg3.getValue();
          String elementValue = arg4.getValue();

          // remove the attribute.
          if (targetAttr != null) {
            // The value is read after removal, which works because targetAttr still refers to the
            // detached attribute node.
            attrs.removeNamedItem(arg2.getValue());
            elementValue = targetAttr.getNodeValue();
          }

          // add the element
          Element newElement = doc.createElement(elementTag);
          // The element is created in the variable's own document, so it can be appended to that
          // document's selected nodes without importing.
          newElement.appendChild(doc.createTextNode(elementValue));

          // It is appended after any existing children, once per selected node, even when the
          // attribute was absent.
          node.appendChild(newElement);
        }
      } catch (XPathExpressionException e) {
        throw new InvalidRuleException("[line:" + opLine.getLineNumber() + "] error occurred while evaluating xpath expression : " + e.getMessage(), e);
      }
    }
  }
}
