/*
 * Checks how GracefulnessSupport calls methods marked @GracefulShutdown or @GracefulSuspend
 * through reflection. The cases are private and inherited instance methods, static methods reached
 * through a Class, and parameters of long, int, Integer or String type. They also check which
 * value comes back after the call, and the RuntimeException raised for a duplicated annotation or
 * a method that throws.
 */
package jeus.util.grace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GracefulnessSupportTest {

	static class Service {
		Object received;

		@GracefulShutdown
		private void shutdown(long timeout) throws InterruptedException {
			received = timeout;
			// The 100 ms sleep makes the elapsed time visible: 5000 must come back at most 4900,
			// and 50 must come back as 0, not below it.
			Thread.sleep(100);
		}

		@GracefulSuspend
		void suspend(int timeout) {
			received = timeout;
		}
	}

	static class SubService extends Service {
	}

	static class StaticService {
		static Object received;

		@GracefulShutdown
		static void shutdown(Integer timeout) {
			received = timeout;
		}

		@GracefulSuspend
		static void suspend(String notATimeout) {
			// A String parameter cannot take the timeout; the test expects this method not to be
			// called, so received stays null.
			received = notATimeout;
		}
	}

	static class Twice {
		@GracefulShutdown
		void one(long timeout) {
		}

		@GracefulShutdown
		void two(long timeout) {
		}
	}

	static class Failing {
		@GracefulShutdown
		void shutdown(long timeout) {
			throw new IllegalStateException("cannot stop");
		}
	}

	@Test
	void instanceMethodsGetTheTimeoutAndTheRemainingTimeComesBack() {
		Service service = new Service();
		long remaining = GracefulnessSupport.shutdownGracefully(service, 5000);
		assertEquals(5000L, service.received);
		assertTrue(remaining > 0 && remaining <= 4900, "remaining " + remaining);
		assertEquals(0, GracefulnessSupport.shutdownGracefully(service, 50));
		// A negative timeout is still passed to the method and comes back unchanged; a timeout of
		// 0 comes back as 0.
		assertEquals(-2, GracefulnessSupport.shutdownGracefully(service, -2));
		assertEquals(-2L, service.received);
		assertEquals(0, GracefulnessSupport.shutdownGracefully(service, 0));

		// An int parameter, found in the superclass.
		SubService sub = new SubService();
		assertEquals(-2, GracefulnessSupport.suspendGracefully(sub, -2));
		assertEquals(-2, sub.received);
	}

	@Test
	void staticMethodsAndParameterTypes() {
		assertEquals(-2, GracefulnessSupport.shutdownGracefully(StaticService.class, -2));
		assertEquals(-2, StaticService.received);
		StaticService.received = null;
		assertEquals(-2, GracefulnessSupport.suspendGracefully(StaticService.class, -2));
		assertNull(StaticService.received);
		// Object has no annotated method, and a timeout of 0 still comes back as 0.
		assertEquals(0, GracefulnessSupport.suspendGracefully(Object.class, 0));
	}

	@Test
	void duplicatedAnnotationsAndFailuresThrow() {
		RuntimeException e = assertThrows(RuntimeException.class, () -> GracefulnessSupport.shutdownGracefully(new Twice(), 0));
		assertEquals("Duplicated 'GracefulShutdown' annotation in " + Twice.class.getName(), e.getMessage());
		e = assertThrows(RuntimeException.class, () -> GracefulnessSupport.shutdownGracefully(new Failing(), 0));
		// The direct cause is the method's own IllegalStateException, not a reflection wrapper.
		assertSame(IllegalStateException.class, e.getCause().getClass());
	}
}
