/*
 * Exercises XMLRuleConverter, which runs rule text against a map of named variables: DECLARATION
 * lines create dom and map variables, OPERATION lines of the form "$var.command operands" edit DOM
 * documents, and convert returns the variables the rule creates while the caller's map stays
 * without them. Helpers parse XML into namespace-aware documents, serialize them without a
 * declaration, run rules on a "$doc" variable, capture InvalidRuleException messages with their
 * "[line:n]" prefix, and launch the converter's main in a child JVM. Expected documents are
 * compared as exact strings, so attribute order and namespace declarations are part of each
 * assertion.
 */
package jeus.util.xmlrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;

class XMLRuleConverterTest {

	/**
	 * Namespace awareness is needed because the rules rename and create elements with prefixes
	 * such as q: and p:.
	 */
	static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * Takes Object because convert's result map holds Object values; with the declaration off,
	 * output starts at the root element and can be compared directly.
	 */
	static String xml(Object doc) {
		LSSerializer serializer = ((DOMImplementationLS) ((Document) doc).getImplementation()).createLSSerializer();
		serializer.getDomConfig().setParameter("xml-declaration", false);
		return serializer.writeToString((Document) doc);
	}

	static Map<String, Object> convert(Map<String, Object> vars, String rule) throws InvalidRuleException {
		return XMLRuleConverter.newInstance().convert(vars, rule);
	}

	/** Runs the operations on $doc, made from xml, and returns $doc as XML. */
	static String run(String xml, String operations) throws Exception {
		Map<String, Object> vars = new HashMap<>();
		Document doc = parse(xml);
		vars.put("doc", doc);
		convert(vars, operations);
		return xml(doc);
	}

	/**
	 * Besides a small document, "text" holds a String so tests can reach the errors for non-DOM
	 * variables; the returned message carries the line prefix.
	 */
	static String error(String rule) throws Exception {
		Map<String, Object> vars = new HashMap<>();
		vars.put("doc", parse("<r><a/></r>"));
		vars.put("text", "not a document");
		return assertThrows(InvalidRuleException.class, () -> convert(vars, rule)).getMessage();
	}

	/**
	 * Runs main in a fresh JVM using the current java executable and class path, with the four
	 * fixed slots followed by args, and waits for exit so exitValue can be read at once.
	 */
	static Process start(String... args) throws Exception {
		String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = XMLRuleConverter.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		Process process = new ProcessBuilder(command).start();
		process.waitFor();
		return process;
	}

	static String out(Process process) throws Exception {
		return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	static String err(Process process) throws Exception {
		return new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	void startConvertsTheShippedExample(@TempDir Path dir) throws Exception {
		// The relative rule path resolves against the child's working directory, which it inherits
		// from the test run; the order checks pin the printed sections to original before ports
		// and result before src.
		Process process = start("examples/servers.rule");
		String out = out(process);
		assertEquals(0, process.exitValue(), err(process));
		assertTrue(out.contains("ports :\n{alpha=8080}"), out);
		assertTrue(out.contains("result :\n<c:config xmlns:c=\"http://example.com/config\">\n"
				+ "  <c:node name=\"alpha\"><port>8080</port><c:enabled>true</c:enabled></c:node>"), out);
		assertTrue(out.indexOf("original :") < out.indexOf("ports :") && out.indexOf("result :") < out.indexOf("src :"), out);

		// With no arguments main exits with status 1 and prints usage to standard error.
		process = start();
		assertEquals(1, process.exitValue());
		assertTrue(err(process).startsWith("Usage: "));

		Path rule = dir.resolve("bad.rule");
		Files.write(rule, "DECLARATION\n  x : xml-file(missing.xml)\n".getBytes(StandardCharsets.UTF_8));
		process = start(rule.toString());
		assertEquals(1, process.exitValue());
		assertTrue(err(process).startsWith("[line:2] cannot read XML file (missing.xml)"));
	}

	@Test
	void renameChangeNamespaceAndChangeAttr() throws Exception {
		// Both a elements become item with x set to 9; change-attr on text() leaves "t" as it was,
		// b gets the default namespace urn:n, and once ns is registered the q: prefix declares
		// xmlns:q on each renamed element.
		String result = run("<r><a x='1'/><a x='2'>t</a><b/></r>",
				"DECLARATION\nns : map((q, urn:q))\nOPERATION\n"
				+ "$doc.rename /r/a item\n"
				+ "$doc.change-attr /r/item/@x 9\n"
				+ "$doc.change-attr /r/item/text() 9\n"
				+ "$doc.change-namespace /r/b urn:n\n"
				+ "$doc.namespace-map ns\n"
				+ "$doc.rename /r/item q:item\n");
		assertEquals("<r><q:item xmlns:q=\"urn:q\" x=\"9\"/><q:item xmlns:q=\"urn:q\" x=\"9\">t</q:item><b xmlns=\"urn:n\"/></r>",
				result);
	}

	@Test
	void moveCommands() throws Exception {
		assertEquals("<r><from/><to><a/><b/></to></r>",
				run("<r><from><a/><b/></from></r>", "$doc.move-as-child /r/from/* child::r/to"));
		assertEquals("<r><x/><y><c/><d/></y></r>",
				run("<r><x><c/><d/></x><y/></r>", "$doc.move-children /r/x /r/y"));
		assertEquals("<r><e><port>80</port><k/>rest</e></r>",
				run("<r><e> 80 <k/>rest</e></r>", "$doc.move-text-as-child /r/e port"));
		// The default reaches an element with no attributes at all, as well as one without the
		// named attribute.
		assertEquals("<r><e><mode>on</mode></e><e other=\"1\"><mode>on</mode></e><e><mode>off</mode></e></r>",
				run("<r><e/><e other='1'/><e mode='off'/></r>", "$doc.move-attr-as-child /r/e mode on"));
	}

	@Test
	void copyCommands() throws Exception {
		Map<String, Object> vars = new HashMap<>();
		Document src = parse("<r xmlns:p='urn:p'><s n='1'><v/></s><s n='2'><w/></s></r>");
		Document dest = parse("<d><t/><t/></d>");
		vars.put("src", src);
		vars.put("dest", dest);
		// set-current gives dest both t elements and src both s elements, and copy-children pairs
		// them by position, so the first t gets v and the second gets w; after namespace-map, the
		// missing path p:made/here is created under the first t, the only one paired with an s
		// that has v.
		Map<String, Object> result = convert(vars, "DECLARATION\n"
				+ "ns : map((p, urn:p))\n"
				+ "OPERATION\n"
				+ "new-target out dom\n"
				+ "$src.copy-as-child /r $out()\n"
				+ "$dest.set-current /d/t\n"
				+ "$src.set-current /r/s\n"
				+ "$src.copy-children . $dest(.)\n"
				+ "$dest.namespace-map ns\n"
				+ "$src.copy-as-child v $dest(p:made/here)\n"
				+ "$src.pop-current\n"
				+ "$src.copy-as-child /r/s[1] /r\n");
		// The copy into the new dom target brings along the root's xmlns:p declaration.
		assertEquals("<r xmlns:p=\"urn:p\"><s n=\"1\"><v/></s><s n=\"2\"><w/></s></r>", xml(result.get("out")));
		assertEquals("<d><t><v/><p:made xmlns:p=\"urn:p\"><here><v/></here></p:made></t><t><w/></t></d>", xml(dest));
		// After pop-current, a destination without a $var refers to src itself, so s[1] is copied
		// and appended to the root.
		assertEquals("<r xmlns:p=\"urn:p\"><s n=\"1\"><v/></s><s n=\"2\"><w/></s><s n=\"1\"><v/></s></r>", xml(src));
	}

	@Test
	void newElementRemoveAndSurviveOne() throws Exception {
		assertEquals("<r><a><k/><n/></a><a><n/></a></r>", run("<r><a><k/></a><a/></r>", "$doc.new-element /r/a n"));
		assertEquals("<r><b/></r>", run("<r><a/><b/><a/></r>", "$doc.remove //a"));
		// Nodes matched by the first path survive, and the matches of every later path are
		// removed.
		assertEquals("<r><a/><a/></r>", run("<r><a/><b/><a/><c/></r>", "$doc.survive-one //a //b //c"));
		// Attributes are removed from their elements; the document node, with no parent, stays.
		assertEquals("<r><a/></r>", run("<r x='1'><a y='2'/></r>", "$doc.remove //@*\n$doc.remove /"));
		assertEquals("<r><a x=\"1\"/><b/></r>", run("<r><a x='1'/><b y='2'/></r>", "$doc.survive-one //a //@y"));
	}

	@Test
	void cursorStackScopesRelativePaths() throws Exception {
		// With both a and b current, "." adds z to each; after pop-current the relative path "r"
		// resolves from the document to the root, and popping again raises no error.
		assertEquals("<r><a><x/><z/></a><b><x/><z/></b><y/></r>",
				run("<r><a><x/></a><b><x/></b></r>",
						"$doc.set-current /r/*\n"
						+ "$doc.new-element . z\n"
						+ "$doc.pop-current\n"
						+ "$doc.new-element r y\n"
						+ "$doc.pop-current\n"));
	}

	@Test
	void putMapAndCopyReverseBoolean() throws Exception {
		Map<String, Object> vars = new HashMap<>();
		Document doc = parse("<r k='key'><on>TRUE</on><on>false</on><v>val</v></r>");
		Document dest = parse("<d/>");
		vars.put("doc", doc);
		vars.put("dest", dest);
		// The map literal strips quotes and spaces, and the later (a, 2) replaces ('a', "1");
		// put-map reads text from $doc(...) operands, and a key that matches nothing adds no
		// entry.
		Map<String, Object> result = convert(vars, "DECLARATION\n"
				+ "m : map(('a', \"1\"), (a, 2), (b , 3 ))\n"
				+ "OPERATION\n"
				+ "$m.put-map $doc(/r/@k) $doc(/r/v)\n"
				+ "$m.put-map literal 'two words'\n"
				+ "$m.put-map $doc(/r/@missing) x\n"
				+ "$doc.copy-reverse-boolean /r/on child::r/off\n"
				// An empty destination cursor falls back to the destination document.
				+ "$dest.set-current /none\n"
				+ "$doc.copy-reverse-boolean /r/on[2] $dest(/d/off)\n");
		Map<String, String> expected = new HashMap<>();
		expected.put("a", "2");
		expected.put("b", "3");
		expected.put("key", "val");
		expected.put("literal", "two words");
		assertEquals(expected, result.get("m"));
		// Only a single off element is added, holding the reverse of TRUE.
		assertEquals("<r k=\"key\"><on>TRUE</on><on>false</on><v>val</v><off>false</off></r>", xml(doc));
		// on[2] holds "false", so the destination gets <off>true</off>.
		assertEquals("<d><off>true</off></d>", xml(dest));
	}

	@Test
	void sectionsCommentsAndContinuedLines() throws Exception {
		// Lines before any section header run as operations and DESCRIPTION lines are skipped; a
		// line starting with ";" is a comment whose backslash joins nothing, while a trailing
		// backslash elsewhere joins the next line with its leading spaces dropped, so "a_" and "b"
		// become a_b.
		assertEquals("<r><n/><m/><a_b/></r>", run("<r/>",
				"$doc.new-element /r n\n"
				+ "DESCRIPTION\n"
				+ "$doc.unknown-command is not run here\n"
				+ "OPERATION\n"
				+ "  ; $doc.new-element /r comment \\\n"
				+ "$doc.new-element /r m\n"
				+ "$doc.new-element \\\n"
				+ "   /r a_\\\n"
				+ "b\n"));
		// A bare "$name" operand may stand before another operand.
		OpLine opLine = new XMLRuleConverter.OpLineParser().parse(new XMLRuleConverter.Line(1, "$m.put-map $doc x"));
		assertEquals("doc", opLine.getOperands().get(0).getVarName());
		assertEquals(null, opLine.getOperands().get(0).getValue());
		assertEquals("x", opLine.getOperands().get(1).getValue());
		// A continued statement reports the line it starts on.
		assertTrue(error("\n\n$doc.rename \\\n/r/a\n").startsWith("[line:3] rename operations needs two operands"));
		assertTrue(error("$doc.rename '/r/a x").startsWith("[line:1] quote is not closed"));
		assertTrue(error("$doc.rename \"/r/a x").startsWith("[line:1] double quote is not closed"));
		assertTrue(error("$doc.put-map $doc(/r/a x").startsWith("[line:1] parenthesis is not closed"));
		assertTrue(error("$doc .rename").startsWith("[line:1] Unexpected white space found while expecting '.'"));
	}

	@Test
	void declarations() throws Exception {
		Map<String, Object> vars = new HashMap<>();
		Document doc = parse("<r><a/></r>");
		vars.put("doc", doc);
		// dom($doc) makes a separate document, so removing a from the copy leaves doc untouched;
		// both declared variables come back in the result, not in vars.
		Map<String, Object> result = convert(vars, "DECLARATION\n"
				+ "copy : dom($doc)\n"
				+ "empty : map()\n"
				+ "OPERATION\n"
				+ "$copy.remove /r/a\n");
		assertEquals("<r><a/></r>", xml(doc));
		assertEquals("<r/>", xml(result.get("copy")));
		assertNotSame(doc, result.get("copy"));
		assertEquals(new HashMap<String, String>(), result.get("empty"));
		assertTrue(!vars.containsKey("copy"));

		assertTrue(error("DECLARATION\nx dom($doc)").startsWith("[line:2] Variable declaration statement needs ':'"));
		assertTrue(error("DECLARATION\nx : dom").startsWith("[line:2] Variable type declaration statement needs '('"));
		assertTrue(error("DECLARATION\nx : dom($doc) y").startsWith("[line:2] Variable type declaration statement should end with ')'"));
		assertTrue(error("DECLARATION\nx : dom(doc)").startsWith("[line:2] Variable should start with '$'."));
		assertTrue(error("DECLARATION\nx : dom($nothing)").startsWith("[line:2] DOM variable (nothing) is not found"));
		assertTrue(error("DECLARATION\nx : map((a, 1) (b, 2))").startsWith("[line:2] Unexpected character '(' found while expecting ','"));
	}

	@Test
	void operationErrorsNameTheirLine() throws Exception {
		assertTrue(error("\n$doc.no-such-command a\n").startsWith("[line:2] No executor registered for operation no-such-command"));
		assertTrue(error("$doc.remove /r/a /r/b").startsWith("[line:1] remove operations needs one operand"));
		// text holds a String, so DOM-only commands reject it whether it is the source or the
		// destination variable.
		assertTrue(error("OPERATION\n$text.copy-as-child /r/a /r").startsWith("[line:2] copy-as-child operations needs DOM type variable"));
		assertTrue(error("$doc.copy-children /r $text(.)").startsWith("[line:1] copy-children operations needs DOM type variable"));
		assertTrue(error("$doc.change-attr $doc(/r/@a) x").startsWith("[line:1] Operand of change-attr operations cannot have variable names"));
		// A malformed XPath surfaces as InvalidRuleException with the line number rather than as a
		// parser exception.
		assertTrue(error("$doc.new-element /r[ x").startsWith("[line:1] error occurred while evaluating xpath expression"));
	}
}
