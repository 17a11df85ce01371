/*
 * Base class that drives start and stop through one state field and leaves the real work to the
 * subclass hooks doStart and doStop. Both transitions lock on the instance and set an intermediate
 * state before calling the hook. They log the outcome, then move to STARTED or STOPPED on success,
 * or to FAILED on any Throwable, which is rethrown. The no-argument variants pass an empty array
 * to the argument versions.
 */
package jeus.util.server.lifecycle;

import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Lifecycle;

public abstract class LifeCycleSupport implements LifeCycle {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.server");

	/**
	 * Volatile so that the unsynchronized queries and getState see the latest value written by
	 * start or stop; a new instance begins as STOPPED.
	 */
	private transient volatile LifeCycleStates state = LifeCycleStates.STOPPED;

	public LifeCycleSupport() {
	}

	protected abstract void doStart(Object[] args) throws Throwable;

	protected abstract void doStop(Object[] args) throws Throwable;

	public final synchronized void start(Object[] args) throws Throwable {
		// Only STARTED is rejected, so a component left in FAILED can be started again.
		if (state == LifeCycleStates.STARTED) {
			throw new AlreadyStartedException();
		}
		try {
			state = LifeCycleStates.STARTING;
			doStart(args);
			if (logger.isLoggable(JeusMessage_Lifecycle._1100_LEVEL)) {
				logger.log(JeusMessage_Lifecycle._1100_LEVEL, JeusMessage_Lifecycle._1100, this);
			}
			state = LifeCycleStates.STARTED;
		} catch (Throwable t) {
			if (logger.isLoggable(JeusMessage_Lifecycle._1101_LEVEL)) {
				logger.log(JeusMessage_Lifecycle._1101_LEVEL, JeusMessage_Lifecycle._1101, this);
			}
			state = LifeCycleStates.FAILED;
			throw t;
		}
	}

	public void start() throws Throwable {
		start(new Object[0]);
	}

	public final synchronized void stop(Object[] args) throws Throwable {
		// The comparison uses ordinal order: FAILED and STOPPED come before STARTING, so they are
		// refused. A component whose start failed therefore cannot be stopped.
		if (state.compareTo(LifeCycleStates.STARTING) < 0) {
			throw new AlreadyStoppedException();
		}
		try {
			state = LifeCycleStates.STOPPING;
			doStop(args);
			if (logger.isLoggable(JeusMessage_Lifecycle._1102_LEVEL)) {
				logger.log(JeusMessage_Lifecycle._1102_LEVEL, JeusMessage_Lifecycle._1102, this);
			}
			state = LifeCycleStates.STOPPED;
		} catch (Throwable t) {
			if (logger.isLoggable(JeusMessage_Lifecycle._1103_LEVEL)) {
				logger.log(JeusMessage_Lifecycle._1103_LEVEL, JeusMessage_Lifecycle._1103, this);
			}
			state = LifeCycleStates.FAILED;
			throw t;
		}
	}

	public void stop() throws Throwable {
		stop(new Object[0]);
	}

	public boolean isRunning() {
		// STARTING counts as running, so this is true while doStart is still executing on another
		// thread.
		return (state == LifeCycleStates.STARTED ||
			state == LifeCycleStates.STARTING);
	}

	public boolean isStarted() {
		return state == LifeCycleStates.STARTED;
	}

	public boolean isStarting() {
		return state == LifeCycleStates.STARTING;
	}

	public boolean isStopping() {
		return state == LifeCycleStates.STOPPING;
	}

	public boolean isFailed() {
		return state == LifeCycleStates.FAILED;
	}

	public boolean isStopped() {
		return state == LifeCycleStates.STOPPED;
	}

	public LifeCycleStates getState() {
		return state;
	}
}
