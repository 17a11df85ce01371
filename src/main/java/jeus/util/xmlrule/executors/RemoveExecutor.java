/*
 * Handles remove. It evaluates the single literal operand as an XPath node-set expression from
 * each node of the operation variable's current cursor, or from the Document when the cursor is
 * absent or empty. Every match is detached through XMLRuleUtil.removeNode. The checks on the
 * variable type and operand count run before any node is touched. The matches of each cursor node,
 * however, are removed as that node is processed, so an XPath error on a later cursor node leaves
 * the earlier removals in place.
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
 * remove removes every node env's cursor selected by XPath expression operand 0
 *
 * in : operation's variable name
 * operand0    : XPath expression
 * operand1    : none
 *
 * out : none
 */
public class RemoveExecutor implements OpExecutor
{
	private final static String COMMAND_NAME="remove";

	@Override
	public String getCommandName()
	{
		return COMMAND_NAME;
	}

	@Override
	public void execute(RuleContext ctx, OpLine opLine) throws InvalidRuleException
	{
        String varName = opLine.getOperation().getVarName();
        Object varValue = ctx.getVariable(varName);
        if(varValue instanceof Document == false){
            throw new InvalidRuleException("[line:"+opLine.getLineNumber()+"] "+COMMAND_NAME+" operations needs DOM type variable");
        }
        
        Document doc = (Document)varValue;
        NodeList currentNodeList = (NodeList)ctx.peekCursor(varName);
        // An empty cursor counts as none here. A cursor pushed empty, as set-current does when
        // nothing matched, therefore makes remove start from the whole Document.
        if(currentNodeList == null || currentNodeList.getLength() == 0){
            currentNodeList = new XMLRuleUtil.SingleNodeList(doc);
        }
        
        List<Operand> operandList = opLine.getOperands();

        // check syntax
        if (operandList == null || operandList.size() != 1) {
            throw new InvalidRuleException("[line:"+opLine.getLineNumber()+"] "+COMMAND_NAME+" operations needs one operand");
        }
        
        Operand arg1 = operandList.get(0);
        // The operand is always an XPath expression on this variable, never a reference to another
        // variable.
        if(arg1.getVarName() != null) {
            throw new InvalidRuleException("[line:"+opLine.getLineNumber()+"] Operand of "+COMMAND_NAME+" operations cannot have a variable name");
        }
        
        for(int cursorLoopIndex=0; cursorLoopIndex < currentNodeList.getLength(); cursorLoopIndex++) {
            Node currentNode = currentNodeList.item(cursorLoopIndex);
            
        
            try {
                // The expression is compiled with this variable's XPath object and compiled again
                // for each cursor node.
                XPathExpression expr = ctx.getXPath(varName).compile(arg1.getValue());
                // With cursor nodes a and b and the expression child::x, every x child of a is
                // removed, then every x child of b.
                Object result = expr.evaluate(currentNode, XPathConstants.NODESET);
                NodeList nodes = (NodeList) result;
                
                for(int i=0;i<nodes.getLength();i++)
                {
                    Node node = nodes.item(i);
                    // Detaches each matched node from its parent, or an attribute from its
                    // element; a match with no parent, such as the document node, stays.
                    XMLRuleUtil.removeNode(node);
                }
            }
            catch(XPathExpressionException e){
                throw new InvalidRuleException("[line:"+opLine.getLineNumber()+"] error occurred while evaluating xpath expression : "+e.getMessage(), e);
            }
        }
    }
}
