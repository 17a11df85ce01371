package jeus.util.xmlrule.executors;

import jeus.util.xmlrule.InvalidRuleException;
import jeus.util.xmlrule.OpExecutor;
import jeus.util.xmlrule.OpLine;
import jeus.util.xmlrule.RuleContext;

/**
 * new-element $resources => $data
 */
public class NewElementExecutor implements OpExecutor {
  private static final String COMMAND_NAME = "new-element";

  @Override public String getCommandName() {
    return COMMAND_NAME;
  }

  /**
   * This operation has no effect: it checks no operands and changes nothing.
   */
  @Override public void execute(RuleContext ctx, OpLine opLine) throws InvalidRuleException {
  }
}
