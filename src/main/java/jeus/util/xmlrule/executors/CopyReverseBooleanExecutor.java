/*
 * Flips boolean text between DOM nodes. For each cursor node of the operation's variable, the
 * first operand's XPath selects source nodes. Each source whose text is "true" or "false" (in any
 * case) writes the opposite word into the paired node selected by the second operand. The
 * destination path is evaluated against the second operand's variable cursor when that operand
 * names a variable, and otherwise against the same cursor node. Missing destinations are built
 * through XMLRuleUtil.assureNodeExistence. Operand count and variable types are checked before any
 * node changes, and XPath errors become InvalidRuleException tagged with the rule line.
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
 * copy-reverse-boolean $dest /doc/resources/resource/get-resources => $$ << $$ "child::get-resources-result/result"
 */
public class CopyReverseBooleanExecutor implements OpExecutor {
  private static final String COMMAND_NAME = "copy-reverse-boolean";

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

    // An absent or empty cursor means the rule runs once, with the whole document as the context
    // node.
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

    // The source path is always resolved against the operation's own variable, so it may not name
    // another variable.
    if (arg1.getVarName() != null) {
      throw new InvalidRuleException("[line:" + opLine.getLineNumber() + "] 1st operand of " + COMMAND_NAME + " operations cannot have a variable name");
    }

    String varName2 = arg2.getVarName();
    // These defaults make the destination share the source document; they are replaced only when
    // the second operand names its own variable.
    Object varValue2 = varValue;
    NodeList currentNodeList2 = null;
    Node currentNode2 = null;
    Document doc2 = doc;
    if (varName2 != null) {
      varValue2 = ctx.getVariable(varName2);

      if (!(varValue2 instanceof Document)) {
        throw new InvalidRuleException("[line:" + opLine.getLineNumber() + "] " + COMMAND_NAME + " operations needs DOM type variable");
      }

      doc2 = (Document) varValue2;
      currentNodeList2 = (NodeList) ctx.peekCursor(varName2);
      // As with the source cursor, an empty destination cursor falls back to the whole document.
      if (currentNodeList2 == null || currentNodeList2.getLength() == 0) {
        currentNodeList2 = new XMLRuleUtil.SingleNodeList(doc2);
      }

      // A multi-node destination cursor must pair one-to-one with the source cursor. For example,
      // 3 source and 2 destination nodes abandon the whole operation without an error, while a
      // single destination node is shared by every source node.
      if (currentNodeList2.getLength() > 1 && currentNodeList2.getLength() != currentNodeList.getLength()) {
        return;
      }
    } else {
      // Without its own variable, the destination path compiles with the source variable's XPath,
      // so the same namespace setup applies.
      varName2 = varName;
    }

    // 1. This executor should be executed under the $.. context.
    // 2. $dest is the first operand.
    // * Second operand :: assure node exists.
    for (int cursorLoopIndex = 0; cursorLoopIndex < currentNodeList.getLength(); cursorLoopIndex++) {
      Node currentNode = currentNodeList.item(cursorLoopIndex);

      // currentNodeList2 is null only when the second operand has no variable; then source and
      // destination share one context node.
      if (currentNodeList2 != null)
        currentNode2 = currentNodeList2.getLength() == 1 ? currentNodeList2.item(0) : currentNodeList2.item(cursorLoopIndex);
      else
        currentNode2 = currentNode;

      try {
        XPathExpression expr = ctx.getXPath(varName).compile(arg1.getValue());
        Object result = expr.evaluate(currentNode, XPathConstants.NODESET);
        NodeList nodes = (NodeList) result;
        // A cursor node with no source match changes nothing, and no destination node is created
        // for it.
        if (nodes.getLength() == 0) {
          continue;
        }

        NodeList nodes2 = null;
        if (arg2.getValue() != null && arg2.getValue().length() > 0) {
          XPathExpression expr2 = ctx.getXPath(varName2).compile(arg2.getValue());
          Object result2 = expr2.evaluate(currentNode2, XPathConstants.NODESET);
          nodes2 = (NodeList) result2;

          if (nodes2.getLength() == 0) {
            // An unmatched destination path is built instead, yielding exactly one node to write
            // into.
            nodes2 = new XMLRuleUtil.SingleNodeList(XMLRuleUtil.assureNodeExistence(ctx.getXPath(varName2), currentNode2, arg2.getValue()));
          }
        } else {
          // An empty second path writes into the destination context node itself.
          nodes2 = new XMLRuleUtil.SingleNodeList(currentNode2);
        }

        // Results pair by position unless there is exactly one destination. For example, 2 sources
        // and 3 destinations skip this cursor node.
        if (nodes2.getLength() != 1 && nodes.getLength() != nodes2.getLength()) {
          continue;
        }
        // The loop runs over destinations, so with a single destination only the first source
        // node's text is read.
        for (int i = 0; i < nodes2.getLength(); i++) {
          Node node = nodes.item(i);
          Node node2 = nodes2.item(i);

          String textContent = node.getTextContent();
          // Text other than true or false leaves the destination untouched, so "yes" or an empty
          // value is never copied across.
          if ("true".equalsIgnoreCase(textContent)) {
            node2.setTextContent("false");
          } else if ("false".equalsIgnoreCase(textContent)) {
            node2.setTextContent("true");
          }
        }
      } catch (XPathExpressionException e) {
        throw new InvalidRuleException("[line:" + opLine.getLineNumber() + "] error occurred while evaluating xpath expression : " + e.getMessage(), e);
      }
    }
  }
}
