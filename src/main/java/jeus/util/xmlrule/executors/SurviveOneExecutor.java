/*
 * Handles survive-one, which keeps the matches of one XPath operand and deletes those of the
 * others. For each cursor node of the operation's variable, or the Document when that cursor is
 * absent or empty, the two or more operands are tried in order. The first operand to match
 * anything survives, and every match of each later operand is removed through
 * XMLRuleUtil.removeNode. An operand that names a variable is evaluated from every node of that
 * variable's cursor, or from its Document, instead of from the current cursor node.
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
 * survive-one removes XML elements.
 * this operation (with operands) is similar to remove operation.
 * however this operation has a important property different from
 * remove operation that this operation remains one and may have
 * undefined results.  
 * 
 * 
 * in : operation's variable name
 * operand0    : XPath expression
 * operand1    : XPath expression
 * ...
 *
 * out : none
 */
public class SurviveOneExecutor implements OpExecutor
{
	private final static String COMMAND_NAME="survive-one";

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
        if(currentNodeList == null || currentNodeList.getLength() == 0){
            currentNodeList = new XMLRuleUtil.SingleNodeList(doc);
        }
        
        List<Operand> operandList = opLine.getOperands();

        // check syntax
        if (operandList == null || operandList.size() < 2) {
            throw new InvalidRuleException("[line:"+opLine.getLineNumber()+"] "+COMMAND_NAME+" operations needs at least two operands");
        }
        
        
        for(int cursorLoopIndex=0; cursorLoopIndex < currentNodeList.getLength(); cursorLoopIndex++) {
            Node currentNode = currentNodeList.item(cursorLoopIndex);
            
            // This flag is reset for each cursor node, so each cursor node keeps its own first
            // matching operand.
            boolean survived=false;
            for(int argIndex = 0 ; argIndex < operandList.size() ; argIndex++)
            {
                Operand arg = operandList.get(argIndex);
                
                String varNameForCursor=null;
                Object nodeValueOfArg=varValue;
                NodeList multiNodeList=null;
                Document docOfArg=doc;
                // An operand with a variable name ignores the outer cursor node. It is evaluated
                // with that variable's XPath object from each of its cursor nodes. Only a missing
                // cursor falls back to its Document, so an empty cursor makes the operand match
                // nothing.
                if(arg.getVarName()!=null)
                {
                    varNameForCursor=arg.getVarName();
                    nodeValueOfArg=ctx.getVariable(varNameForCursor);
                    if(nodeValueOfArg instanceof Document==false){
                        throw new InvalidRuleException("[line:"+opLine.getLineNumber()+"] "+COMMAND_NAME+" operations needs DOM type variable");
                    }
                    docOfArg = (Document)nodeValueOfArg;
                    multiNodeList=(NodeList)ctx.peekCursor(varNameForCursor);
                    if(multiNodeList == null)
                    {
                        // SingleNodeList
                        multiNodeList = new XMLRuleUtil.SingleNodeList(docOfArg);
                    }
                }
                else
                {
                    // A literal operand is evaluated only from the current cursor node, with the
                    // operation variable's XPath object.
                    varNameForCursor=varName;
                    multiNodeList=new XMLRuleUtil.SingleNodeList(currentNode);
                }
                
                for(int nodeIndex = 0; nodeIndex < multiNodeList.getLength() ; nodeIndex++)
                {
                    Node currentNode2 = multiNodeList.item(nodeIndex);
                    
                    try {
                        // The expression is compiled again for every operand and every context
                        // node.
                        XPathExpression expr = ctx.getXPath(varNameForCursor).compile(arg.getValue());
                        Object result = expr.evaluate(currentNode2, XPathConstants.NODESET);
                        NodeList nodes = (NodeList) result;
                        
                        if(nodes.getLength() == 0){
                            // nothing matched on this node
                            continue;
                        }
                        
                        // the first match survives, later matches are removed
                        if(survived==false)
                        {
                            survived=true;
                            // This break leaves only the node loop of the surviving operand. Its
                            // remaining context nodes are not evaluated, and the next operand
                            // starts.
                            break;
                        }
                        
                        for(int i=0;i<nodes.getLength();i++)
                        {
                            Node node = nodes.item(i);
                            // As in remove, an attribute leaves its element and a match with no
                            // parent stays.
                            XMLRuleUtil.removeNode(node);
                        }
                    }
                    catch(XPathExpressionException e){
                        throw new InvalidRuleException("[line:"+opLine.getLineNumber()+"] error occurred while evaluating xpath expression : "+e.getMessage(), e);
                    }
                }
            }
        }
    }
}
