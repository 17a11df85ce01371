/*
 * Registers namespace prefixes for a DOM variable. The operation's variable must hold a Document,
 * and the single operand names another context variable whose Map of prefix to namespace is
 * wrapped in a NamespaceMap. The result is stored in the context under the DOM variable's name.
 */
package jeus.util.xmlrule.executors;

import java.util.List;
import java.util.Map;

import jeus.util.xmlrule.InvalidRuleException;
import jeus.util.xmlrule.NamespaceMap;
import jeus.util.xmlrule.OpExecutor;
import jeus.util.xmlrule.OpLine;
import jeus.util.xmlrule.Operand;
import jeus.util.xmlrule.RuleContext;

import org.w3c.dom.Document;

/**
 * namespace-map $
 *   prefix => namespace
 */
public class NamespaceMapExecutor implements OpExecutor {
  private static final String COMMAND_NAME = "namespace-map";

  @Override public String getCommandName() {
    return COMMAND_NAME;
  }

  @Override public void execute(RuleContext ctx, OpLine opLine) throws InvalidRuleException {
    String varName = opLine.getOperation().getVarName();
    Object varValue = ctx.getVariable(varName);

    if (!(varValue instanceof Document)) {
      throw new InvalidRuleException("[line:" + opLine.getLineNumber() + "] " + COMMAND_NAME + " operations needs DOM type variable");
    }

    List<Operand> operandList = opLine.getOperands();

    if (operandList == null || operandList.size() != 1) {
      throw new InvalidRuleException("[line:" + opLine.getLineNumber() + "] " + COMMAND_NAME + " operations needs one operand");
    }

    Operand arg1 = operandList.get(0);

    if (arg1.getVarName() != null) {
      throw new InvalidRuleException("[line:" + opLine.getLineNumber() + "] Operand of " + COMMAND_NAME + " operations cannot have a variable name");
    }

    // The operand's value is used as a variable name, not as a literal map. Whatever it resolves
    // to, including null, must pass the Map check below.
    Object operandValue = ctx.getVariable(arg1.getValue());
    if (!(operandValue instanceof Map)) {
      // The rejected value is included in the message to show what the name actually resolved to.
      throw new InvalidRuleException("[line:" + opLine.getLineNumber() + "] " + COMMAND_NAME + " operations needs Map type variable operand : " + operandValue);
    }

    // The Map is passed raw, so its entries are not checked here to be strings.
    ctx.setNamespaceMap(varName, new NamespaceMap((Map) operandValue));
  }
}
