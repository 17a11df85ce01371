/*
 * Handles set-current. It evaluates its literal XPath operand from each node of the variable's
 * current cursor and pushes all matches, in cursor order, as a new cursor for that variable in the
 * rule context. Operations such as remove, rename and put-map then start from the pushed nodes.
 * This lasts until pop-current takes the push off again, with one pop for each push.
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
 * set-current select next node env by using operand 0 as XPath expression
 * 
 * in : operation's variable name
 * operand0 : XPath expression
 * operand1 : none
 * 
 * out : none
 */
public class SetCurrentExecutor implements OpExecutor {
	private final static String COMMAND_NAME="set-current";

	@Override
	public String getCommandName() {
		return COMMAND_NAME;
	}

	@Override
	public void execute(RuleContext ctx, OpLine opLine)
			throws InvalidRuleException {
		String varName = opLine.getOperation().getVarName();
        Object varValue = ctx.getVariable(varName);
        if(varValue instanceof Document == false){
            throw new InvalidRuleException("[line:"+opLine.getLineNumber()+"] "+COMMAND_NAME+" operations needs DOM type variable");
        }
        
        Document doc = (Document)varValue;
        NodeList currentNodeList = (NodeList)ctx.peekCursor(varName);
        // Only a missing cursor falls back to the Document; an empty cursor stays empty. After a
        // set-current that matched nothing, a nested set-current therefore also pushes an empty
        // list, while remove and rename treat that empty cursor as the whole document.
        if(currentNodeList == null){
            currentNodeList = new XMLRuleUtil.SingleNodeList(doc);
        }
        
        List<Operand> operandList = opLine.getOperands();

        // check syntax
        if (operandList == null || operandList.size() != 1) {
            throw new InvalidRuleException("[line:"+opLine.getLineNumber()+"] "+COMMAND_NAME+" operations needs one operand");
        }
        
        Operand arg1 = operandList.get(0);
        if(arg1.getVarName() != null) {
            throw new InvalidRuleException("[line:"+opLine.getLineNumber()+"] Operand of "+COMMAND_NAME+" operations cannot have variable names");
        }
        
        XMLRuleUtil.MultiNodeList multiNodeList = new XMLRuleUtil.MultiNodeList();
        // Example: a cursor [a, b] and the expression item give a's item children followed by b's,
        // all in one list.
        for(int cursorLoopIndex=0; cursorLoopIndex < currentNodeList.getLength(); cursorLoopIndex++) {
            Node currentNode = currentNodeList.item(cursorLoopIndex);
            
            try {
                // The expression is compiled for each cursor node with this variable's XPath
                // object.
                XPathExpression expr = ctx.getXPath(varName).compile(arg1.getValue());
                Object result = expr.evaluate(currentNode, XPathConstants.NODESET);
                NodeList nodeList = (NodeList) result;
                
                if(nodeList.getLength() == 0){
                    // ignore
                    continue;// goto next cursor_node
                }
                
                multiNodeList.addAll(nodeList);
            }
            catch(XPathExpressionException e){
                throw new InvalidRuleException("[line:"+opLine.getLineNumber()+"] error occurred while evaluating xpath expression : "+e.getMessage(), e);
            }
        }
        
        // The list is pushed even when it is empty, so the stack grows on every call.
        ctx.pushCursor(varName, multiNodeList);
	}

}
