/*
 * Holder for one parsed rule line: its source line number, Operation and Operand list, stored and
 * returned as given without copying.
 */
package jeus.util.xmlrule;

import java.util.List;

public class OpLine {
	private int lineNumber;
	private Operation op;
	private List<Operand> operandList;
	
	public OpLine(int lineNumber, Operation op, List<Operand> operandList) {
		this.lineNumber = lineNumber;
		this.op = op;
		this.operandList = operandList;
	}
	
	public int getLineNumber() {
		return lineNumber;
	}
	
	public Operation getOperation() {
		return op;
	}
	
	public List<Operand> getOperands() {
		return operandList;
	}
}
