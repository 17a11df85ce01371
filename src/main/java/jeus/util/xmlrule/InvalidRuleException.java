package jeus.util.xmlrule;

/**
 * Thrown when rule text is invalid or an operation fails; messages start with "[line:N]" where
 * the line is known.
 */
public class InvalidRuleException extends Exception {
	public InvalidRuleException(String message) {
		super(message);
	}

	/**
	 * cause keeps the parser or XPath failure that lies behind the message.
	 */
	public InvalidRuleException(String message, Throwable cause) {
		super(message, cause);
	}
}
