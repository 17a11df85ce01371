/*
 * Handler for one rule command name; it applies an OpLine to a RuleContext and reports failure
 * with InvalidRuleException.
 */
package jeus.util.xmlrule;

public interface OpExecutor {
	String getCommandName();
	
	void execute(RuleContext ctx, OpLine line) throws InvalidRuleException;
}
