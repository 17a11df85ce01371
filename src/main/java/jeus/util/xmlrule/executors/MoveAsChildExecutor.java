/*
 * Reparents DOM nodes. For each cursor node of the operation's variable, every node selected by
 * the first operand's XPath is appended, in result order, as the last child of the single node
 * selected by the second operand's XPath from the same cursor node. That target is created when
 * missing. Both operands must be plain paths without variable names, and XPath errors become
 * InvalidRuleException tagged with the rule line.
 */
package jeus.util.xmlrule.executors;

import java.util.List;

import javax.xml.xpath.XPath;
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

public class MoveAsChildExecutor implements OpExecutor {
  private static final String COMMAND_NAME = "move-as-child";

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

    // An absent or empty cursor falls back to the document node as the one context.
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

    if (!(arg1.getVarName() == null && arg2.getVarName() == null)) {
      throw new InvalidRuleException("[line:" + opLine.getLineNumber() + "] Operand of " + COMMAND_NAME + " operations cannot have variable names");
    }

    // 1. This executor should be executed under the $.. context.
    // 2. $dest is the first operand.
    // * Second operand :: assure node exists.
    for (int cursorLoopIndex = 0; cursorLoopIndex < currentNodeList.getLength(); cursorLoopIndex++) {
      Node currentNode = currentNodeList.item(cursorLoopIndex);

      try {
        XPath xpath = ctx.getXPath(varName);
        XPathExpression expr = xpath.compile(arg1.getValue());
        Object result = expr.evaluate(currentNode, XPathConstants.NODESET);
        NodeList nodes = (NodeList) result;
        // When the source selects nothing, nothing is moved and no target is created.
        if (nodes.getLength() == 0) {
          continue;
        }

        expr = xpath.compile(arg2.getValue());
        // NODE evaluation returns only the first match, so with several candidates the first in
        // document order receives every moved node.
        result = expr.evaluate(currentNode, XPathConstants.NODE);
        Node node2 = (Node) result;

        if (node2 == null) {
          node2 = XMLRuleUtil.assureNodeExistence(xpath, currentNode, arg2.getValue());
        }

        for (int i = 0; i < nodes.getLength(); i++) {
          Node node = nodes.item(i);
          // DOM appendChild detaches the node from its old parent first, so this moves the node
          // rather than copying it.
          node2.appendChild(node);
        }
      } catch (XPathExpressionException e) {
        throw new InvalidRuleException("[line:" + opLine.getLineNumber() + "] error occurred while evaluating xpath expression : " + e.getMessage(), e);
      }
    }
  }
}
