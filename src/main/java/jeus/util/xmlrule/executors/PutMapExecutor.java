/*
 * Handles put-map, which stores a key and a value, built from two operands, into the Map held by
 * the operation's variable. An operand that names a variable is an XPath expression evaluated
 * against that variable's Document, and the text content of the first matching node is used. Any
 * other operand is used as literal text. The key is worked out before the value. If either comes
 * out null, because the expression is empty or matches nothing, the method returns and leaves the
 * map unchanged.
 */
package jeus.util.xmlrule.executors;

import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import jeus.util.xmlrule.InvalidRuleException;
import jeus.util.xmlrule.OpExecutor;
import jeus.util.xmlrule.OpLine;
import jeus.util.xmlrule.Operand;
import jeus.util.xmlrule.RuleContext;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * put-map puts the key-value(operand 1-2) pair to operation's variable(must be a map type) 
 * values of operand 1 and operand 2 are read from ctx's cursor node 
 *
 * in : operation's variable name
 * operand0    : key XPath expression
 * operand1    : value XPath expression
 *
 * out : none
 */
public class PutMapExecutor implements OpExecutor
{
	private final static String COMMAND_NAME="put-map";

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
        if(varValue instanceof Map == false){
            throw new InvalidRuleException("[line:"+opLine.getLineNumber()+"] "+COMMAND_NAME+" operations needs MAP type variable");
        }
        // This is a raw Map; the keys and values put into it below are Strings taken from operand
        // text or node text content.
        Map map = (Map)varValue;
        
        List<Operand> operandList = opLine.getOperands();

        // check syntax
        if (operandList == null || operandList.size() != 2) {
            throw new InvalidRuleException("[line:"+opLine.getLineNumber()+"] "+COMMAND_NAME+" operations needs two operands");
        }
        
        Operand arg1 = operandList.get(0);
        Operand arg2 = operandList.get(1);
        
        
        //evaluate first arg
        String firstVarName = arg1.getVarName();
        String firstValue = null;
        if(firstVarName != null ) {
            Object valueObj = ctx.getVariable(firstVarName);
            if(valueObj instanceof Document==false){
                throw new InvalidRuleException("[line:"+opLine.getLineNumber()+"] "+COMMAND_NAME+" operations needs DOM type operands");
            }
            Document doc = (Document)valueObj;
            // Only the first node of the operand variable's cursor is used as the XPath context;
            // with no cursor, or an empty one, the Document itself is used.
            NodeList currentNodeList = (NodeList)ctx.peekCursor(firstVarName);
            Node currentNode = doc;
            if(currentNodeList != null && currentNodeList.getLength() > 0){
                currentNode = currentNodeList.item(0);
            }
            try {
                // An empty or null expression leaves the key null, so the put is skipped.
                if(arg1.getValue() != null && arg1.getValue().length() > 0)
                {
                    XPathExpression expr = ctx.getXPath(firstVarName).compile(arg1.getValue());
                    // NODE returns the first match in document order, and its text content
                    // includes all descendant text. For an attribute key="a" on the context node,
                    // the expression @key gives a. No match leaves the key null.
                    Node firstNode = (Node)expr.evaluate(currentNode, XPathConstants.NODE);
                    if(firstNode!=null)
                        firstValue = firstNode.getTextContent();
                }
                else
                    firstValue = null;
            } catch (XPathExpressionException e) {
                // XPath errors are rethrown with the rule line number and the original cause.
                throw new InvalidRuleException("[line:"+opLine.getLineNumber()+"] error occurred while evaluating xpath expression : "+e.getMessage(), e);
            }
        }
        else
        {
            firstValue = arg1.getValue();
        }
        // A null key stops the method here, before the value operand is evaluated, so the map is
        // unchanged.
        if(firstValue == null)
        {
            return;
        }
        
        
      //evaluate second arg
        String secondVarName = arg2.getVarName();
        String secondValue = null;
        // The value operand follows the same rules as the key: XPath from its variable's first
        // cursor node when it names a variable, literal text otherwise.
        if(secondVarName != null ) {
            Object valueObj = ctx.getVariable(secondVarName);
            if(valueObj instanceof Document==false){
                throw new InvalidRuleException("[line:"+opLine.getLineNumber()+"] "+COMMAND_NAME+" operations needs DOM type operands");
            }
            Document doc = (Document)valueObj;
            NodeList currentNodeList = (NodeList)ctx.peekCursor(secondVarName);
            Node currentNode = doc;
            if(currentNodeList != null && currentNodeList.getLength() > 0){
                currentNode = currentNodeList.item(0);
            }
            try {
                if(arg2.getValue() != null && arg2.getValue().length() > 0)
                {
                    XPathExpression expr = ctx.getXPath(secondVarName).compile(arg2.getValue());
                    Node secondNode = (Node)expr.evaluate(currentNode, XPathConstants.NODE);
                    if(secondNode != null)
                        secondValue = secondNode.getTextContent();
                }
                else
                    secondValue = null;
            } catch (XPathExpressionException e) {
                throw new InvalidRuleException("[line:"+opLine.getLineNumber()+"] error occurred while evaluating xpath expression : "+e.getMessage(), e);
            }
        }
        else
        {
            secondValue = arg2.getValue();
        }
        // A null value likewise leaves the map unchanged, even though a key was found.
        if(secondValue == null)
        {
            return;
        }
        
        // Per Map.put, a key already present has its value replaced.
        map.put(firstValue, secondValue);
	}

}
