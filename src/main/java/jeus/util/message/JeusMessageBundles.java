package jeus.util.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Looks message ids up in the catalog JeusMessages.properties beside this class, keyed by the id,
 * and formats the arguments into the text with MessageFormat.
 */
public class JeusMessageBundles {
	private static final String CATALOG = "JeusMessages.properties";

	private static final Properties messages = new Properties();
	static {
		// A read failure or a missing catalog makes class initialisation fail, and every later
		// lookup fails with it.
		try (InputStream in = JeusMessageBundles.class.getResourceAsStream(CATALOG)) {
			// Read as UTF-8 through a Reader, so catalog texts may hold any character directly.
			messages.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static String getMessage(int id) {
		return getMessage(id, new Object[0]);
	}

	/**
	 * An id missing from the catalog gives the id itself as the text.
	 */
	public static String getMessage(int id, Object[] args) {
		String pattern = messages.getProperty(String.valueOf(id), String.valueOf(id));
		// MessageFormat takes a single quote as an escape, so a catalog text needs '' for one
		// quote.
		return MessageFormat.format(pattern, args);
	}
}
