package jeus.util.net;

import java.net.InetAddress;

/**
 * getLoopbackAddress does no name lookup, so loading this class cannot block on DNS.
 */
public class NetworkConstants {
	/**
	 * The loopback address, reported by pipe sockets as both ends' address.
	 */
	public static final InetAddress LOCAL_INETADDRESS = InetAddress.getLoopbackAddress();
}
