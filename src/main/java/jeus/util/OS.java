package jeus.util;

/**
 * Facts about the operating system this JVM runs on.
 */
public class OS {
	public static boolean isWindows() {
		// Any os.name starting with "Windows" counts, whatever the version.
		return System.getProperty("os.name").startsWith("Windows");
	}
}
