/*
 * Adds empty elements to a DOM variable's tree. Each cursor node of the operation's variable, or
 * the document when the cursor is empty, serves as context for the first operand's XPath. Every
 * match receives one new child element named by the second operand. Both operands must be literal,
 * and XPath errors become InvalidRuleException tagged with the rule line.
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
 * new-element $resources => $data
 */
public class NewElementExecutor implements OpExecutor {
  private static final String COMMAND_NAME = "new-element";

  @Override public String getCommandName() {
    return COMMAND_NAME;
  }

  /**
   * Appends a new empty element named by the second operand as the last child of every node that
   * the first operand's XPath selects from each cursor node.
   */
  @Override public void execute(RuleContext ctx, OpLine opLine) throws InvalidRuleException {
    String varName = opLine.getOperation().getVarName();
    Object varValue = ctx.getVariable(varName);

    if (!(varValue instanceof Document)) {
      throw new InvalidRuleException("[line:" + opLine.getLineNumber() + "] " + COMMAND_NAME + " operations needs DOM type variable");
    }

    Document doc = (Document) varValue;

    // With no cursor, the document node is the sole context, so the path then resolves from the
    // root.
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

    // Unlike the move executors there is no early skip; an empty match simply adds nothing.
    for (int cursorLoopIndex = 0; cursorLoopIndex < currentNodeList.getLength(); cursorLoopIndex++) {
      Node currentNode = currentNodeList.item(cursorLoopIndex);

      try {
        // The expression is recompiled for each cursor node, so a malformed path fails on the
        // first iteration before any element is added.
        XPathExpression expr = ctx.getXPath(varName).compile(arg1.getValue());
        NodeList nodes = (NodeList) expr.evaluate(currentNode, XPathConstants.NODESET);

        for (int i = 0; i < nodes.getLength(); i++) {
          // A fresh element is created per match because one DOM node cannot sit under two
          // parents. For example, 3 matches add 3 separate elements, each as the last child.
          nodes.item(i).appendChild(doc.createElement(arg2.getValue()));
        }
      } catch (XPathExpressionException e) {
        throw new InvalidRuleException("[line:" + opLine.getLineNumber() + "] error occurred while evaluating xpath expression : " + e.getMessage(), e);
      }
    }
  }
}
