package jeus.util.message;

/**
 * Message ids of jeus.util.net; the texts are in JeusMessages.properties.
 */
public class JeusMessage_NetUtil {
	/**
	 * The value, not the constant's name, is the catalog key: _0002 looks up key 2.
	 */
	public static final int _0002 = 2;
	public static final int _0003 = 3;
	public static final int _0004 = 4;
	public static final int _0005 = 5;
	public static final int _0006 = 6;
	public static final int _0007 = 7;
	public static final int _0008 = 8;
	public static final int _0009 = 9;
}
