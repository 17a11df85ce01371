package jeus.util.xmlrule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * DOM helpers shared by the converter and the executors. Documents are namespace-aware, so
 * namespace URIs and namespace-map prefixes work on them.
 */
public class XMLRuleUtil {

	private XMLRuleUtil() { }

	private static DocumentBuilder newDocumentBuilder(int lineNumber) throws InvalidRuleException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without this, parsed nodes carry no namespace URI, and prefixed XPath steps would match
		// nothing.
		factory.setNamespaceAware(true);
		try {
			return factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new InvalidRuleException("[line:" + lineNumber + "] cannot create a DOM document builder : " + e.getMessage(), e);
		}
	}

	public static Document readDocumentFromFile(int lineNumber, String path) throws InvalidRuleException {
		try {
			// Parse errors and I/O failures both become InvalidRuleException tagged with
			// lineNumber and the path.
			return newDocumentBuilder(lineNumber).parse(new File(path));
		} catch (SAXException | IOException e) {
			throw new InvalidRuleException("[line:" + lineNumber + "] cannot read XML file (" + path + ") : " + e.getMessage(), e);
		}
	}

	/**
	 * A deep copy that shares no node with the original.
	 */
	public static Document cloneDOMDocument(int lineNumber, Document doc) throws InvalidRuleException {
		try {
			// DOM leaves the cloning of a Document to the implementation, which may refuse with
			// DOMException.
			return (Document) doc.cloneNode(true);
		} catch (DOMException e) {
			throw new InvalidRuleException("[line:" + lineNumber + "] cannot clone DOM document : " + e.getMessage(), e);
		}
	}

	public static Document newDocument(int lineNumber) throws InvalidRuleException {
		return newDocumentBuilder(lineNumber).newDocument();
	}

	/**
	 * Walks the location path step by step from the context node, a leading '/' starting at the
	 * document, and creates each missing step as an element appended last to the step before. A
	 * prefixed step takes its namespace URI from the xpath's namespace context.
	 * 
	 * @return the node the whole path leads to
	 */
	public static Node assureNodeExistence(XPath xpath, Node context, String path) throws XPathExpressionException {
		Node node = context;
		// An absolute path from a non-document node restarts at its owner document: "/a/b" walks
		// a, then b.
		if (path.startsWith("/") && node.getNodeType() != Node.DOCUMENT_NODE) {
			node = node.getOwnerDocument();
		}
		// Each piece is evaluated on its own from the first match of the step before; empty pieces
		// from a leading or doubled '/' are skipped.
		for (String step : path.split("/")) {
			if (step.isEmpty()) continue;
			Node next = (Node) xpath.evaluate(step, node, XPathConstants.NODE);
			if (next == null) {
				// Only a "child::" axis is stripped, so a step that has to be created must be a
				// plain name such as "ns:server".
				String qname = step.startsWith("child::") ? step.substring("child::".length()) : step;
				int colonPos = qname.indexOf(':');
				// An unprefixed name, or one starting with ':', gets no namespace URI.
				String nsURI = colonPos > 0 ? xpath.getNamespaceContext().getNamespaceURI(qname.substring(0, colonPos)) : null;
				// The document node has no owner document, so it creates the element itself.
				Document doc = node.getNodeType() == Node.DOCUMENT_NODE ? (Document) node : node.getOwnerDocument();
				next = node.appendChild(doc.createElementNS(nsURI, qname));
			}
			node = next;
		}
		return node;
	}

	/**
	 * Detaches the node from its parent, or an attribute from its element. A node with no parent,
	 * such as the document node, has nothing to detach it from and stays.
	 */
	public static void removeNode(Node node) {
		// In DOM an attribute has no parent node, so it can only be removed through its owner
		// element.
		if (node instanceof Attr) {
			((Attr) node).getOwnerElement().removeAttributeNode((Attr) node);
		} else if (node.getParentNode() != null) {
			node.getParentNode().removeChild(node);
		}
	}

	/**
	 * A NodeList of one node.
	 */
	public static class SingleNodeList implements NodeList {
		private Node node;

		public SingleNodeList(Node node) {
			this.node = node;
		}

		@Override
		public Node item(int index) {
			// The length stays 1 even for a null node, and item(0) then returns that null.
			return index == 0 ? node : null;
		}

		@Override
		public int getLength() {
			return 1;
		}
	}

	/**
	 * A NodeList gathered from other lists, in the order they were added.
	 */
	public static class MultiNodeList implements NodeList {
		private List<Node> nodes = new ArrayList<Node>();

		public void addAll(NodeList nodeList) {
			// Node references are copied out now, so later changes to a live source list do not
			// show here.
			for (int i = 0; i < nodeList.getLength(); i++) {
				nodes.add(nodeList.item(i));
			}
		}

		@Override
		public Node item(int index) {
			// Out of range gives null rather than an exception, as NodeList.item specifies.
			return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
		}

		@Override
		public int getLength() {
			return nodes.size();
		}
	}
}
