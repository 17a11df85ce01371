/*
 * Pairs a variable name with a command name for one rule line; both are stored as given.
 */
package jeus.util.xmlrule;

public class Operation {
	private String varName;
	private String command;
	
	public Operation(String varName, String command) {
		this.varName = varName;
		this.command = command;
	}
	
	public String getVarName() {
		return varName;
	}
	
	public String getCommand() {
		return command;
	}
}
