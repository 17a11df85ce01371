/*
 * Checks how ConfigurationChange derives a parent result from its children, caches it until
 * resetResult, infers a result from previous, edited and result values, and renders the change
 * tree through toString, getDetails and getFailedReason. The resultOf helper builds a root with
 * one child per requested result, so each combination fits in one assertion. The text tests
 * compare exact strings, so spacing, separators and line breaks in the output are part of what
 * they pin down.
 */
package jeus.util.server.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import jeus.util.server.config.ConfigurationChange.RESULT;
import jeus.xml.binding.util.JeusBindingInterface;

class ConfigurationChangeTest {

	/**
	 * Its toString reads a mutable field, so the test can tell whether a change stored the
	 * binding's text at call time or kept the object itself.
	 */
	static class Binding implements JeusBindingInterface {
		String value = "v1";

		@Override
		public String toString() {
			return "binding " + value;
		}
	}

	/**
	 * Adds one child per argument: EMPTY swaps in an empty root change, PARTIALLY_ACTIVATED gets
	 * three distinct values, and null leaves a plain child with no result set; with no arguments
	 * the parent has no children at all.
	 */
	private static RESULT resultOf(RESULT... childResults) {
		ConfigurationChange parent = new ConfigurationChange("root");
		int i = 0;
		for (RESULT childResult : childResults) {
			ConfigurationChange child = new ConfigurationChange("root", "c" + i++);
			if (childResult == RESULT.EMPTY) child = ConfigurationChange.getEmptyRootConfigurationChange("c");
			if (childResult == RESULT.ACTIVATED) child.setActivated();
			if (childResult == RESULT.PENDING) child.setPending();
			// Result "c" matches neither previous "a" nor edited "b", which setValues infers as
			// PARTIALLY_ACTIVATED.
			if (childResult == RESULT.PARTIALLY_ACTIVATED) child.setValues("a", "b", "c");
			parent.addChildChange(child);
		}
		return parent.getResult();
	}

	@Test
	void resultIsDerivedFromChildren() {
		assertEquals(RESULT.ACTIVATED, resultOf(RESULT.EMPTY, RESULT.ACTIVATED));
		assertEquals(RESULT.PENDING, resultOf(RESULT.EMPTY, RESULT.PENDING));
		// A child left without any result does not move the parent away from EMPTY.
		assertEquals(RESULT.EMPTY, resultOf(RESULT.EMPTY, null));
		// EMPTY children drop out, and a mix of ACTIVATED and PENDING gives PARTIALLY_ACTIVATED.
		assertEquals(RESULT.PARTIALLY_ACTIVATED, resultOf(RESULT.ACTIVATED, RESULT.EMPTY, RESULT.PENDING));
		assertEquals(RESULT.PARTIALLY_ACTIVATED, resultOf(RESULT.PENDING, RESULT.ACTIVATED));
		assertEquals(RESULT.PARTIALLY_ACTIVATED, resultOf(RESULT.PARTIALLY_ACTIVATED, RESULT.ACTIVATED));
		assertNull(resultOf());

		// The derived result is cached until resetResult.
		ConfigurationChange parent = new ConfigurationChange("root");
		ConfigurationChange child = ConfigurationChange.getActivatedConfigurationChange("root.a");
		parent.addChildChange(child);
		assertEquals(RESULT.ACTIVATED, parent.getResult());
		// The parent already computed ACTIVATED, so changing the child alone is not enough to
		// change what the parent reports.
		child.setPending();
		assertEquals(RESULT.ACTIVATED, parent.getResult());
		parent.resetResult();
		assertEquals(RESULT.PENDING, parent.getResult());
	}

	@Test
	void setValuesInfersTheResultAndKeepsBindingsAsText() {
		ConfigurationChange change = new ConfigurationChange("a", "b");
		// setValues(previous, edited, result): a result equal to previous (1, 2, 1) means PENDING,
		// equal to edited means ACTIVATED, and equal to neither means PARTIALLY_ACTIVATED.
		change.setValues(1, 2, 1);
		assertEquals(RESULT.PENDING, change.getResult());
		change = new ConfigurationChange("a", "b");
		change.setValues(1, 2, 2);
		assertEquals(RESULT.ACTIVATED, change.getResult());
		change = new ConfigurationChange("a", "b");
		change.setValues(1, 2, 3);
		assertEquals(RESULT.PARTIALLY_ACTIVATED, change.getResult());
		// An explicit result is not overridden by the inference.
		change = new ConfigurationChange("a");
		change.setActivated(1, 2, 1);
		assertEquals(RESULT.ACTIVATED, change.getResult());

		Binding binding = new Binding();
		change = new ConfigurationChange("a", "b");
		// Mutating the binding afterwards does not alter getResultValue, so its text "binding v1"
		// was captured when setPending ran.
		change.setPending(binding, 2, binding);
		binding.value = "v2";
		assertEquals("binding v1", change.getResultValue());
	}

	@Test
	void detailsAndToString() {
		ConfigurationChange root = new ConfigurationChange("");
		ConfigurationChange leaf = new ConfigurationChange("", "server", "x");
		leaf.setValues("old", "new", "old");
		leaf.setServerTag("s1");
		leaf.setPendingCause("restart needed");
		root.addChildChange(leaf);

		// Before markAsDone both lines print null, although the leaf's values would infer PENDING;
		// the empty root path prints as nothing, while getDetails names it "domain".
		assertEquals(" : null\n.server#x : null\n", root.toString());
		root.markAsDone();
		assertEquals(" : PENDING\n.server#x : PENDING\n", root.toString());
		// getDetails appends the server tag after " - ", then indented lines for the pending cause
		// and the three values, each line ending in a space before the newline.
		assertEquals("domain : PENDING \n"
				+ "domain.server#x : PENDING - s1 \n"
				+ "  cause of pending: restart needed \n"
				+ "  previous value : old, edited value : new, result value : old \n", root.getDetails());
	}

	@Test
	void failedChangesShowServersAndCauses() {
		// getFailedReason skips the top message, lists "first" and "second" on their own lines,
		// and prefixes the innermost message with "  Cause By" and no space.
		Exception e = new Exception("top", new Exception("first", new Exception("second", new Exception("third"))));
		ConfigurationChange change = ConfigurationChange.getFailedRootConfigurationChange("domain.a", e);
		change.addChildChange(ConfigurationChange.getActivatedConfigurationChange("domain.a.b"));
		Map<String, Throwable> servers = new HashMap<>();
		// A server mapped to a null throwable is reported as "No information available."
		servers.put("s1", null);
		change.setFailedServers(servers);
		change.setFailedMessage("failed on:");

		assertEquals("\nfirst\nsecond\n  Cause Bythird", change.getFailedReason());
		// The activated child adds nothing to the details, which hold the failed message, the
		// server list, the FAILED path line and the reason.
		assertEquals("failed on:\n  s1 : No information available.\ndomain.a : FAILED\nfirst\nsecond\n  Cause Bythird",
				change.getDetails());
	}
}
