/*
 * Exception used across jeus.util whose message is either literal text or a catalog pattern
 * fetched by numeric id through JeusMessageBundles and formatted with any given arguments. Each
 * constructor can also chain a cause.
 */
package jeus.util;

import jeus.util.message.JeusMessageBundles;

/**
 * Exception whose message is either given as text or looked up by id in the message catalog.
 */
public class JeusException extends Exception {

	public JeusException(String s) {
		super(s);
	}

	public JeusException(Throwable t) {
		super(t);
	}

	/**
	 * An id absent from the catalog gives its own digits as the message, so 1100 yields "1100".
	 */
	public JeusException(int msgID) {
		super(JeusMessageBundles.getMessage(msgID));
	}

	public JeusException(int msgID, Throwable t) {
		super(JeusMessageBundles.getMessage(msgID), t);
	}

	/**
	 * The single argument is wrapped in a one-element array, so it fills {0} of the pattern.
	 */
	public JeusException(int msgID, Object arg0) {
		super(JeusMessageBundles.getMessage(msgID, new Object[]{arg0}));
	}

	public JeusException(int msgID, Object[] args) {
		super(JeusMessageBundles.getMessage(msgID, args));
	}

	public JeusException(int msgID, Object arg0, Throwable t) {
		super(JeusMessageBundles.getMessage(msgID, new Object[]{arg0}), t);
	}

	public JeusException(int msgID, Object[] args, Throwable t) {
		super(JeusMessageBundles.getMessage(msgID, args), t);
	}

	public JeusException(String s, Throwable t) {
		super(s, t);
	}
}
