/*
 * Checks that CompilationException formats JeusMessage_NetUtil catalog entries with no, one or an
 * array of arguments, keeps the given cause, and uses a plain string message as it is.
 */
package jeus.util.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import jeus.util.message.JeusMessage_NetUtil;

class CompilationExceptionTest {
	@Test
	void messagesComeFromTheCatalog() {
		Throwable cause = new Throwable();
		CompilationException e = new CompilationException(JeusMessage_NetUtil._0002, "/tmp/p", cause);
		assertEquals("cannot connect to the pipe /tmp/p", e.getMessage());
		assertSame(cause, e.getCause());
		assertEquals("the pipe socket has no implementation", new CompilationException(JeusMessage_NetUtil._0008).getMessage());
		assertEquals("buffer size must be positive: 0", new CompilationException(JeusMessage_NetUtil._0007, new Object[]{"0"}).getMessage());
		assertEquals("plain", new CompilationException("plain").getMessage());
	}
}
