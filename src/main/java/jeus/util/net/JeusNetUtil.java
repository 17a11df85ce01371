/*
 * Decides once, when the class loads, whether pipe sockets can be used: never on Windows, and
 * elsewhere only if the JeusNet native library loads.
 */
package jeus.util.net;

import jeus.util.OS;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_NetUtil;

public class JeusNetUtil {
	public static boolean pipeSupported = false;
	static {
			if (OS.isWindows()) {
				pipeSupported = false;
			}
			else {
				try {
					System.loadLibrary("JeusNet");
					pipeSupported = true;
				} catch (UnsatisfiedLinkError e) {
					System.out.println(JeusMessageBundles.getMessage(JeusMessage_NetUtil._0009));
					pipeSupported = false;
				}
			}
	}
}
