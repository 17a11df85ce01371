/*
 * Checks that SystemAppID.isSystemApp matches ids exactly, rejecting a different case and
 * returning false for null.
 */
package jeus.util.server.constants;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SystemAppIDTest {
	@Test
	void onlyExactIdsAreSystemApps() {
		assertTrue(SystemAppID.isSystemApp("jsonCommand"));
		assertFalse(SystemAppID.isSystemApp("JSONCOMMAND"));
		assertFalse(SystemAppID.isSystemApp(null));
	}
}
