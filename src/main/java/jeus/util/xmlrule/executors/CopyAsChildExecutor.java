/*
 * Runs copy-as-child. For each source context node it selects nodes with operand 0 and appends
 * deep copies of them under one parent found in the destination document. The destination is the
 * operation's own document unless operand 2 names another DOM variable; then its cursor either
 * pairs with the source cursor by index or supplies one node for every source. The parent is the
 * first match of operand 2's path from the destination context, built by
 * XMLRuleUtil.assureNodeExistence when missing. The selected source nodes stay where they are.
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

/**
 * copy-as-child $src "child::server" $dest(child::servers)
 */
public class CopyAsChildExecutor implements OpExecutor {
  private static final String COMMAND_NAME = "copy-as-child";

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

    // A variable on the second operand names the destination document; its cursor pairs with the
    // source cursor as in copy-reverse-boolean.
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

      // Several destination contexts that differ in count from the source contexts cannot be
      // paired, so the whole line silently does nothing: 3 source and 2 destination nodes return
      // here, while 3 and 1 go on with the single destination.
      if (currentNodeList2.getLength() > 1 && currentNodeList2.getLength() != currentNodeList.getLength()) {
        return;
      }
    } else {
      // Without a destination variable, operand 2 is evaluated with the source variable's XPath,
      // from the source context node itself.
      varName2 = varName;
    }

    for (int cursorLoopIndex = 0; cursorLoopIndex < currentNodeList.getLength(); cursorLoopIndex++) {
      Node currentNode = currentNodeList.item(cursorLoopIndex);
      Node currentNode2 = currentNode;
      if (currentNodeList2 != null) {
        // One destination node serves every source context; otherwise destination item i pairs
        // with source item i.
        currentNode2 = currentNodeList2.getLength() == 1 ? currentNodeList2.item(0) : currentNodeList2.item(cursorLoopIndex);
      }

      try {
        XPathExpression expr = ctx.getXPath(varName).compile(arg1.getValue());
        NodeList nodes = (NodeList) expr.evaluate(currentNode, XPathConstants.NODESET);
        if (nodes.getLength() == 0) {
          // A context with no matches neither copies anything nor creates the destination path.
          continue;
        }

        // An empty or absent second path copies into the destination context node itself.
        Node node2 = currentNode2;
        if (arg2.getValue() != null && arg2.getValue().length() > 0) {
          XPath xpath2 = ctx.getXPath(varName2);
          // Only the first node matched by the second path becomes the parent.
          node2 = (Node) xpath2.compile(arg2.getValue()).evaluate(currentNode2, XPathConstants.NODE);
          if (node2 == null) {
            // A missing parent path is created: with the destination context on a config element
            // that has no servers child, "child::servers" appends an empty servers element to
            // config, and the copies go into it.
            node2 = XMLRuleUtil.assureNodeExistence(xpath2, currentNode2, arg2.getValue());
          }
        }

        for (int i = 0; i < nodes.getLength(); i++) {
          // importNode makes a deep copy owned by the destination document; the original stays.
          node2.appendChild(doc2.importNode(nodes.item(i), true));
        }
      } catch (XPathExpressionException e) {
        throw new InvalidRuleException("[line:" + opLine.getLineNumber() + "] error occurred while evaluating xpath expression : " + e.getMessage(), e);
      }
    }
  }
}
