package jeus.util.message;

import java.util.logging.Level;

/**
 * Message ids of jeus.util.server.lifecycle with the level each is logged at; the texts are in
 * JeusMessages.properties.
 */
public class JeusMessage_Lifecycle {
	/**
	 * Each id goes with the _LEVEL constant below it, and the number itself is the catalog key.
	 */
	public static final int _1100 = 1100;
	public static final Level _1100_LEVEL = Level.FINE;
	public static final int _1101 = 1101;
	public static final Level _1101_LEVEL = Level.WARNING;
	public static final int _1102 = 1102;
	public static final Level _1102_LEVEL = Level.FINE;
	public static final int _1103 = 1103;
	public static final Level _1103_LEVEL = Level.WARNING;
}
