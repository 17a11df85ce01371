/*
 * Tests LifeCycleSupport's start and stop transitions through a Component subclass whose hooks
 * record the state seen during the call and can be made to throw. A Handler attached to the
 * "jeus.server" JeusLogger captures every record, so tests can assert on level and formatted
 * message; listen and stopListening attach it and restore the logger's level around each test. The
 * last test checks that JeusLogger.getLogger returns a JeusLogger even when a plain Logger of the
 * same name exists first, and that the level and handler set on that plain logger govern what it
 * publishes.
 */
package jeus.util.server.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Lifecycle;

class LifeCycleSupportTest {

	static class Component extends LifeCycleSupport {
		/**
		 * When set, thrown from whichever hook runs, so one component can fail either on start or
		 * on stop.
		 */
		RuntimeException failure;
		LifeCycleStates stateInHook;

		@Override
		protected void doStart(Object[] args) {
			stateInHook = getState();
			if (failure != null) throw failure;
		}

		@Override
		protected void doStop(Object[] args) {
			stateInHook = getState();
			if (failure != null) throw failure;
		}

		@Override
		public String toString() {
			return "component";
		}
	}

	private final Logger logger = JeusLogger.getLogger("jeus.server");
	private final List<LogRecord> records = new ArrayList<>();
	/**
	 * Records arrive in publish order, which is what log(index) relies on; JUnit builds a new test
	 * instance per test, so the list starts empty each time.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void publish(LogRecord record) {
			records.add(record);
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};

	@BeforeEach
	void listen() {
		logger.setLevel(Level.FINE);
		logger.addHandler(handler);
	}

	@AfterEach
	void stopListening() {
		logger.removeHandler(handler);
		// A null level makes the logger inherit its parent's level again, undoing the FINE set in
		// listen.
		logger.setLevel(null);
	}

	private String log(int index) {
		return records.get(index).getLevel() + " " + records.get(index).getMessage();
	}

	@Test
	void startAndStopMoveThroughStatesAndLog() throws Throwable {
		// The message assertions below depend on "jeus.server" resolving to a JeusLogger that
		// formats the catalog messages.
		assertSame(JeusLogger.class, logger.getClass());
		Component component = new Component();
		assertTrue(component.isStopped());
		// A new component starts out stopped, so stopping it again throws.
		assertThrows(AlreadyStoppedException.class, component::stop);

		component.start();
		assertEquals(LifeCycleStates.STARTING, component.stateInHook);
		assertTrue(component.isStarted() && component.isRunning());
		assertThrows(AlreadyStartedException.class, component::start);

		component.stop();
		assertEquals(LifeCycleStates.STOPPING, component.stateInHook);
		assertTrue(component.isStopped());
		assertFalse(component.isRunning());
		// The messages embed the component's toString, "component".
		assertEquals("FINE component started", log(0));
		assertEquals("FINE component stopped", log(1));
	}

	@Test
	void aThrowingHookLeavesFailed() throws Throwable {
		Component component = new Component();
		component.failure = new IllegalStateException("boom");
		// The hook's exception reaches the caller as the same instance and leaves the component
		// FAILED, which stop treats as already stopped.
		assertSame(component.failure, assertThrows(IllegalStateException.class, component::start));
		assertTrue(component.isFailed());
		assertThrows(AlreadyStoppedException.class, component::stop);
		assertEquals("WARNING component failed to start", log(0));

		// A failed component may be started again.
		component.failure = null;
		component.start();
		component.failure = new IllegalStateException("boom");
		assertThrows(IllegalStateException.class, component::stop);
		assertTrue(component.isFailed());
		// Index 1 is the FINE record of the successful restart, so the failed stop lands at index
		// 2.
		assertEquals("WARNING component failed to stop", log(2));
	}

	@Test
	void aPlainLoggerMadeFirstDecidesThroughItsLevelAndHandlers() {
		Logger plain = Logger.getLogger("lifecycle.plain");
		plain.setLevel(Level.FINE);
		plain.addHandler(handler);
		try {
			JeusLogger jeusLogger = assertInstanceOf(JeusLogger.class, JeusLogger.getLogger("lifecycle.plain"));
			jeusLogger.log(Level.FINE, JeusMessage_Lifecycle._1100, "component");
			// FINER is below the FINE level set on the plain logger, so only the first call
			// produces a record.
			jeusLogger.log(Level.FINER, JeusMessage_Lifecycle._1102, "component");
			assertEquals(1, records.size());
			assertEquals("FINE component started", log(0));
		} finally {
			plain.removeHandler(handler);
		}
	}
}
