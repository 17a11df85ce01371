/*
 * Kinds of rule variable, each carrying the lowercase type name returned by getTypeName.
 */
package jeus.util.xmlrule;

public enum VariableType {
	XML_FILE("xml-file"), DOM("dom"), TEXT_MAP("map");

	private String typeName;

	private VariableType(String typeName) {
		this.typeName = typeName;
	}

	public String getTypeName() {
		return typeName;
	}
}
