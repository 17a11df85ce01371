package jeus.util.xmlrule;

/**
 * One operand of a rule line: "$name(value)" gives both, "$name" a null value, and a bare or
 * quoted word a null varName.
 */
public class Operand {
	private String varName;
	/**
	 * null for a lone "$name"; executors tell variables from bare words by varName.
	 */
	private String value;

	public Operand(String varName, String value) {
		this.varName = varName;
		this.value = value;
	}

	public String getVarName() {
		return varName;
	}

	public String getValue() {
		return value;
	}
}
