package jeus.util.logging;

import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import jeus.util.message.JeusMessageBundles;

/**
 * A Logger that also logs messages by their catalog id.
 */
public class JeusLogger extends Logger {

	protected JeusLogger(String name) {
		// No resource bundle is given, because catalog texts come from JeusMessageBundles instead.
		super(name, null);
	}

	/**
	 * Returns the JeusLogger registered under name, made and added to the LogManager on the first
	 * call. Where the LogManager holds a logger of another class under name, a JeusLogger of that
	 * name is returned whose parent is that logger, so its level and handlers still apply.
	 */
	public static synchronized Logger getLogger(String name) {
		LogManager manager = LogManager.getLogManager();
		Logger logger = manager.getLogger(name);
		if (logger == null) {
			logger = new JeusLogger(name);
			manager.addLogger(logger);
		} else if (!(logger instanceof JeusLogger)) {
			// This child is never added to the LogManager, so each such call makes a new one and
			// the registered logger stays in place.
			Logger child = new JeusLogger(name);
			child.setParent(logger);
			logger = child;
		}
		return logger;
	}

	/**
	 * Logs the catalog message msgId with param as its argument {0}.
	 */
	public void log(Level level, int msgId, Object param) {
		// param is wrapped as one element, so an Object[] passed here fills only {0}.
		log(level, JeusMessageBundles.getMessage(msgId, new Object[]{param}));
	}
}
