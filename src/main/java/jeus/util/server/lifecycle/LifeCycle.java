/*
 * Contract for components that can be started and stopped, with or without arguments, and that
 * report their current LifeCycleStates value through the state queries.
 */
package jeus.util.server.lifecycle;

public interface LifeCycle {
	void start(Object[] args) throws Throwable;

	void start() throws Throwable;

	void stop(Object[] args) throws Throwable;

	void stop() throws Throwable;

	boolean isRunning();

	boolean isStarted();

	boolean isStarting();

	boolean isStopping();

	boolean isFailed();

	boolean isStopped();

	LifeCycleStates getState();
}
