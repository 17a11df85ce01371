/*
 * Exception for compilation failures; each constructor passes its message text, message id, format
 * arguments and cause unchanged to the matching JeusException constructor.
 */
package jeus.util.tool;

import jeus.util.JeusException;

public class CompilationException extends JeusException {

	public CompilationException(String s) {
		super(s);
	}

	public CompilationException(Throwable t) {
		super(t);
	}

	public CompilationException(int msgID) {
		super(msgID);
	}

	public CompilationException(int msgID, Throwable t) {
		super(msgID, t);
	}

	public CompilationException(int msgID, Object arg0) {
		super(msgID, arg0);
	}

	public CompilationException(int msgID, Object[] args) {
		super(msgID, args);
	}

	public CompilationException(int msgID, Object arg0, Throwable t) {
		super(msgID, arg0, t);
	}

	public CompilationException(int msgID, Object[] args, Throwable t) {
		super(msgID, args, t);
	}

	public CompilationException(String s, Throwable t) {
		super(s, t);
	}
}
