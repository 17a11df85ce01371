/*
 * Transfers all children between paired DOM nodes. For each cursor node, the first operand's XPath
 * selects source nodes and the second selects destination nodes, both from the same cursor node.
 * The i-th source's children are then appended in order to the i-th destination, leaving the
 * source empty but still in place. Both operands must be literal paths, and XPath errors become
 * InvalidRuleException tagged with the rule line.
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

public class MoveChildrenExecutor implements OpExecutor {
  private static final String COMMAND_NAME = "move-children";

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

    // An absent or empty cursor makes the document node the single context for both paths.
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
    for (int cursorLoopIndex = 0; cursorLoopIndex < currentNodeList.getLength(); cursorLoopIndex++) {
      Node currentNode = currentNodeList.item(cursorLoopIndex);

      try {
        XPathExpression expr = ctx.getXPath(varName).compile(arg1.getValue());
        Object result = expr.evaluate(currentNode, XPathConstants.NODESET);
        NodeList nodes = (NodeList) result;
        // An empty source match skips the destination lookup for this cursor node.
        if (nodes.getLength() == 0) {
          continue;
        }

        expr = ctx.getXPath(varName).compile(arg2.getValue());
        result = expr.evaluate(currentNode, XPathConstants.NODESET);
        NodeList nodes2 = (NodeList) result;

        // Sources and destinations pair by position only, so any count mismatch, including no
        // destination at all, silently skips the cursor node. No destination node is ever created
        // here.
        if (nodes.getLength() != nodes2.getLength()) {
          continue;
        }

        for (int i = 0; i < nodes.getLength(); i++) {
          Node node = nodes.item(i);
          Node node2 = nodes2.item(i);

          // move children of node to node2; the child list is live, so always take the first child
          NodeList childNodes = node.getChildNodes();
          // The count is fixed before moving because the live length shrinks at each step. With 3
          // children it falls 3, 2, 1 while the loop still runs three times.
          int childCount = childNodes.getLength();
          for (int j = 0; j < childCount; j++) {
            Node childNode = node.getFirstChild();
            node2.appendChild(childNode);
          }
        }
      } catch (XPathExpressionException e) {
        throw new InvalidRuleException("[line:" + opLine.getLineNumber() + "] error occurred while evaluating xpath expression : " + e.getMessage(), e);
      }
    }
  }
}
