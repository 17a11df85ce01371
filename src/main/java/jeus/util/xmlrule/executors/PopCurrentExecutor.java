/*
 * Handles pop-current. It checks that the operation's variable holds a DOM Document and that no
 * operands were given, then pops the top cursor of that variable in the rule context. Later
 * operations on the variable then work from the cursor beneath, such as the one in place before a
 * matching set-current.
 */
package jeus.util.xmlrule.executors;

import java.util.List;

import jeus.util.xmlrule.InvalidRuleException;
import jeus.util.xmlrule.OpExecutor;
import jeus.util.xmlrule.OpLine;
import jeus.util.xmlrule.Operand;
import jeus.util.xmlrule.RuleContext;

import org.w3c.dom.Document;

/**
 * pop-current removes cursor from the top of cursor stack
 *
 * in : operation's variable name
 * operand0    : none
 * operand1    : none
 *
 * out : none
 */
public class PopCurrentExecutor implements OpExecutor
{
	private final static String COMMAND_NAME="pop-current";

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
        // A null value fails instanceof as well, so it gets the same wrong-type error.
        if(varValue instanceof Document == false){
            throw new InvalidRuleException("[line:"+opLine.getLineNumber()+"] "+COMMAND_NAME+" operations needs DOM type variable");
        }
        
        // A null list and an empty list are both accepted as no operands.
        List<Operand> operandList = opLine.getOperands();

        // check syntax
        if (operandList != null && operandList.size() != 0) {
            throw new InvalidRuleException("[line:"+opLine.getLineNumber()+"] "+COMMAND_NAME+" operations does not need operands");
        }
        
		// execute
        ctx.popCursor(varName);
	}

}
