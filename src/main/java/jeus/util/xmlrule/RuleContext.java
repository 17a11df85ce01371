/*
 * Per-run state for rule execution. It holds named variables in a caller-supplied map, a stack of
 * cursors per variable name, an optional NamespaceMap per variable and one lazily created XPath.
 * getXPath(varName) sets that shared XPath's namespace resolution from the variable's NamespaceMap
 * if one is set. Otherwise it uses the variable's top cursor when that cursor is a DOM Node.
 */
package jeus.util.xmlrule;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

public class RuleContext {

	private Map<String, Object> contextMap;
	private Map<String, LinkedList> cursorMap;
	private Map<String, NamespaceMap> nsMaps;
	private XPath xpath;

	public RuleContext(Map<String, Object> contextMap) {
		// The map is kept by reference, so setVariable writes into the caller's map.
		this.contextMap = contextMap;
		this.cursorMap = new HashMap<>();
		this.nsMaps = new HashMap<>();
	}

	public Object getVariable(String varName) {
		return contextMap.get(varName);
	}

	public void setVariable(String varName, Object obj) {
		contextMap.put(varName, obj);
	}

	public void pushCursor(String varName, Object cursor) {
		LinkedList stack = cursorMap.get(varName);

		if (stack == null) {
			stack = new LinkedList<>();
			cursorMap.put(varName, stack);
		}
		// Cursors are appended at the tail, and popCursor and peekCursor read the tail, so each
		// list behaves as a last-in-first-out stack.
		stack.add(cursor);
	}

	public Object popCursor(String varName) {
		LinkedList stack = cursorMap.get(varName);
		if (stack != null && !stack.isEmpty()) {
			return stack.remove(stack.size() - 1);
		} else {
			// An unknown variable and an empty stack both yield null.
			return null;
		}
	}

	public Object peekCursor(String varName) {
		LinkedList stack = cursorMap.get(varName);
		if (stack != null && !stack.isEmpty()) {
			return stack.getLast();
		} else {
			return null;
		}
	}

	public NamespaceMap getNamespaceMap(String varName) {
		return nsMaps.get(varName);
	}

	public void setNamespaceMap(String varName, NamespaceMap nsMap) {
		nsMaps.put(varName, nsMap);
	}

	public XPath getXPath() {
		if (this.xpath == null) {
			this.xpath = XPathFactory.newInstance().newXPath();
		}
		return this.xpath;
	}

	public XPath getXPath(String varName) {
		// This is the same instance that getXPath() returns, so each call re-targets the namespace
		// context for every holder of it.
		if (this.xpath == null) {
			this.xpath = XPathFactory.newInstance().newXPath();
		}

		NamespaceMap nsMap = getNamespaceMap(varName);

		if (nsMap == null) {
			Object obj = peekCursor(varName);

			// When no map is set and the top cursor is absent or not a Node, the previous
			// namespace context is left in place.
			if (obj instanceof Node) {
				final Node node = (Node) obj;
				this.xpath.setNamespaceContext(new NamespaceContext() {
					@Override
					public String getNamespaceURI(String prefix) {
						// Resolution follows DOM namespace lookup from the current cursor node, so
						// prefixes declared on its ancestors are also found.
						return node.lookupNamespaceURI(prefix);
					}

					@Override
					public String getPrefix(String namespaceURI) {
						return node.lookupPrefix(namespaceURI);
					}

					@Override
					public Iterator getPrefixes(String namespaceURI) {
						// At most one prefix is returned, since DOM lookupPrefix yields a single
						// match.
						String prefix = node.lookupPrefix(namespaceURI);
						if (prefix != null) {
							return Arrays.asList(new String[]{prefix}).iterator();
						} else {
							return null;
						}
					}
				});
			}
		} else {
			this.xpath.setNamespaceContext(nsMap);
		}

		return this.xpath;
	}
}
