/*
 * Handles rename. From each node of the variable's cursor, or from the Document when the cursor is
 * absent or empty, it evaluates operand 0 as XPath. Every match is renamed with
 * Document.renameNode to the qualified name in operand 1. A prefix in that name is resolved
 * through the variable's namespace map; when the prefix has no mapping, the match keeps its own
 * namespace URI.
 */
package jeus.util.xmlrule.executors;

import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import jeus.util.xmlrule.InvalidRuleException;
import jeus.util.xmlrule.NamespaceMap;
import jeus.util.xmlrule.OpExecutor;
import jeus.util.xmlrule.OpLine;
import jeus.util.xmlrule.Operand;
import jeus.util.xmlrule.RuleContext;
import jeus.util.xmlrule.XMLRuleUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * rename renames every node env's cursor selected by XPath expression operand 0
 * to operand 1 value
 *
 * in : operation's variable name
 * operand0    : XPath expression
 * operand1    : Qualified name
 *
 * out : none
 */
public class RenameExecutor implements OpExecutor
{
	private final static String COMMAND_NAME = "rename";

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
        if (operandList == null || operandList.size() != 2) {
            throw new InvalidRuleException("[line:"+opLine.getLineNumber()+"] "+COMMAND_NAME+" operations needs two operands");
        }
        
        Operand arg1 = operandList.get(0);
        Operand arg2 = operandList.get(1);
        if(arg1.getVarName() != null || arg2.getVarName() != null) {
            throw new InvalidRuleException("[line:"+opLine.getLineNumber()+"] Operand of "+COMMAND_NAME+" operations cannot have variable names");
        }
            
        for(int cursorLoopIndex=0; cursorLoopIndex < currentNodeList.getLength(); cursorLoopIndex++) {
            Node currentNode = currentNodeList.item(cursorLoopIndex);
            
            try {
                XPathExpression expr = ctx.getXPath(varName).compile(arg1.getValue());
                Object result = expr.evaluate(currentNode, XPathConstants.NODESET);
                NodeList nodes = (NodeList) result;
                
                // A cursor node with no matches is skipped before any name handling.
                if(nodes.getLength() == 0){
                    // ignore
                    continue;// goto next cursor_node
                }
                
                String qname = arg2.getValue();
                // colonPos > 0 passes over names with no colon and names that start with one; both
                // keep nsURI null.
                int colonPos = qname.indexOf(':');
                String nsURI = null;
                if(colonPos>0) {
                    NamespaceMap nsMap = ctx.getNamespaceMap(varName);
                    if(nsMap!=null){
                        nsURI=nsMap.getUriByPrefix(qname.substring(0, colonPos));
                    }
                    // When the prefix maps to the same URI as the default namespace, the prefix is
                    // dropped. For example, with j and the empty prefix both bound to one URI,
                    // j:server becomes server in that URI. If the empty prefix is bound elsewhere
                    // or not at all, j:server is kept with j's URI.
                    String defaultNSURI = nsMap != null ? nsMap.getUriByPrefix("") : null;
                    if(nsURI!=null && nsURI.equals(defaultNSURI))
                    {
                        qname = qname.substring(colonPos+1);
                    }
                }
                
                // The name is resolved once per cursor node and applied to every match alike.
                for(int i=0;i<nodes.getLength();i++)
                {
                    Node node = nodes.item(i);
                    
                    // keep namespace of current node
                    // renameNode can throw a DOMException, which is not caught here.
                    doc.renameNode(node, nsURI != null ? nsURI : node.getNamespaceURI(), qname);
                }
            }
            catch(XPathExpressionException e){
                throw new InvalidRuleException("[line:"+opLine.getLineNumber()+"] error occurred while evaluating xpath expression : "+e.getMessage(), e);
            }
        }
    }
}
