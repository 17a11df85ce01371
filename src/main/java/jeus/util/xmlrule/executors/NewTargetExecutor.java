/*
 * Handles the new-target command. It first checks that the operation has no variable name and
 * exactly two literal operands, then stores a fresh value in the rule context under the name given
 * by operand 0. Operand 1 picks the kind of value: the DOM type name gives a Document from
 * XMLRuleUtil.newDocument, and the text-map type name gives an empty HashMap of strings.
 */
package jeus.util.xmlrule.executors;

import java.util.HashMap;
import java.util.List;

import jeus.util.xmlrule.InvalidRuleException;
import jeus.util.xmlrule.OpExecutor;
import jeus.util.xmlrule.OpLine;
import jeus.util.xmlrule.Operand;
import jeus.util.xmlrule.RuleContext;
import jeus.util.xmlrule.VariableType;
import jeus.util.xmlrule.XMLRuleUtil;

import org.w3c.dom.Document;

/**
 * new-target creates a new variable named by operand 0 with the type given by operand 1
 *
 * in : none
 * operand0    : variable name
 * operand1    : variable type
 *
 * out : none
 */
public class NewTargetExecutor implements OpExecutor
{
	private final static String COMMAND_NAME = "new-target";

	@Override
	public String getCommandName()
	{
		return COMMAND_NAME;
	}

	@Override
	public void execute(RuleContext ctx, OpLine opLine) throws InvalidRuleException
	{
		// The target is named by operand 0, so a variable name on the operation itself is an
		// error.
		String varName = opLine.getOperation().getVarName();
        if (varName != null) {
            throw new InvalidRuleException("[line:"+opLine.getLineNumber()+"] "+COMMAND_NAME+" operations cannot have a variable name");
        }
		
        List<Operand> operandList = opLine.getOperands();

        // check syntax
        if (operandList == null || operandList.size() != 2) {
            throw new InvalidRuleException("[line:"+opLine.getLineNumber()+"] "+COMMAND_NAME+" operations needs two operands");
        }
        
        Operand arg1 = operandList.get(0);
        Operand arg2 = operandList.get(1);
        // Both operands are read as literal text, so a variable reference in either one is
        // rejected.
        if (arg1.getVarName() != null || arg2.getVarName() != null) {
            throw new InvalidRuleException("[line:"+opLine.getLineNumber()+"] "+COMMAND_NAME+" operations cannot have a variable name in operands");
        }
        // The type string must equal a type name exactly. Any other value, such as a misspelled
        // name, matches neither branch below, so nothing is stored and no error is raised.
        String targetVarName = arg1.getValue();
        String targetVarType = arg2.getValue();

		// execute
        if(VariableType.DOM.getTypeName().equals(targetVarType))
        {
            Document doc=XMLRuleUtil.newDocument(opLine.getLineNumber());
            ctx.setVariable(targetVarName, doc);
        }
        else if(VariableType.TEXT_MAP.getTypeName().equals(targetVarType))
        {
            ctx.setVariable(targetVarName, new HashMap<String, String>());
        }
	}

}
