package com.solvalio.android.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A node of the library's object trees (PdfObject.toNode) and of XFDF/XFA documents: a name,
 * attributes, a text and child nodes.
 */
public class PdfDict {
	private final String name;
	private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
	private final Vector<PdfDict> children = new Vector<PdfDict>();
	private String text;

	public PdfDict(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setAttribute(String key, Object value) {
		if (value == null)
			attributes.remove(key);
		else
			attributes.put(key, value);
	}

	public void put(String key, Object value) {
		setAttribute(key, value);
	}

	public String getAttribute(String key) {
		Object v = attributes.get(key);
		return v != null ? v.toString() : null;
	}

	public String get(String key) {
		return getAttribute(key);
	}

	public void addChild(PdfDict child) {
		children.add(child);
	}

	public Vector<PdfDict> getChildren() {
		return children;
	}

	public PdfDict getChild(String childName) {
		for (PdfDict c : children)
			if (c.name.equals(childName))
				return c;
		return null;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setValue(String value) {
		setText(value);
	}

	/** XML form of the node. */
	@Override
	public String toString() {
		if (name == null) {
			StringBuilder doc = new StringBuilder();
			for (PdfDict c : children)
				doc.append(c);
			return doc.toString();
		}
		StringBuilder sb = new StringBuilder("<").append(name);
		for (Map.Entry<String, Object> a : attributes.entrySet())
			sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue() instanceof byte[]
					? new String((byte[]) a.getValue(), StandardCharsets.ISO_8859_1) : a.getValue().toString())).append('"');
		if (children.isEmpty() && text == null)
			return sb.append("/>").toString();
		sb.append('>');
		if (text != null)
			sb.append(escape(text));
		for (PdfDict c : children)
			sb.append(c);
		return sb.append("</").append(name).append('>').toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/* ---- XML documents (XFDF, XDP, XFA): reading, writing and walking ---- */

	/** A document node: read and parse add the document's root element as its child. */
	public PdfDict() {
		this(null);
	}

	/** Reads an XML document and adds its root element (names with their prefixes, e.g. xfa:data) as a child. */
	public void read(InputStream in) throws IOException, XfdfException {
		try {
			javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
			f.setExpandEntityReferences(false);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			addChild(fromElement(f.newDocumentBuilder().parse(in).getDocumentElement()));
		} catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
			throw new XfdfException("Invalid XML data: " + e.getMessage(), e);
		}
	}

	public void read(File file) throws IOException, XfdfException {
		InputStream in = new FileInputStream(file);
		try {
			read(in);
		} finally {
			in.close();
		}
	}

	/** Reads XML data held in bytes; data that is not XML is reported as an IOException. */
	public void parse(byte[] data) throws IOException {
		try {
			read(new ByteArrayInputStream(data));
		} catch (XfdfException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private static PdfDict fromElement(Element e) {
		PdfDict node = new PdfDict(e.getNodeName());
		for (int i = 0; i < e.getAttributes().getLength(); i++) {
			Node a = e.getAttributes().item(i);
			node.setAttribute(a.getNodeName(), a.getNodeValue());
		}
		StringBuilder text = new StringBuilder();
		NodeList kids = e.getChildNodes();
		for (int i = 0; i < kids.getLength(); i++) {
			Node k = kids.item(i);
			if (k instanceof Element)
				node.addChild(fromElement((Element) k));
			else if (k.getNodeType() == Node.TEXT_NODE || k.getNodeType() == Node.CDATA_SECTION_NODE)
				text.append(k.getNodeValue());
		}
		if (text.length() > 0 && (node.children.isEmpty() || text.toString().trim().length() > 0))
			node.text = text.toString();
		return node;
	}

	/** Writes the node as XML (UTF-8). */
	public void write(OutputStream out) throws IOException {
		out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + this).getBytes("UTF-8"));
		out.flush();
	}

	/** The first node of this name in the tree below this one (depth first), or null. */
	public PdfDict findChild(String childName) {
		for (PdfDict c : children) {
			if (childName.equals(c.name))
				return c;
			PdfDict found = c.findChild(childName);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The children of this name. */
	public Vector<PdfDict> getChildren(String childName) {
		Vector<PdfDict> v = new Vector<PdfDict>();
		for (PdfDict c : children)
			if (childName.equals(c.name))
				v.add(c);
		return v;
	}

	public PdfDict childAt(int i) {
		return children.get(i);
	}

	public int getChildCount() {
		return children.size();
	}

	public void removeChild(PdfDict child) {
		children.remove(child);
	}

	public String getAttributeOrDefault(String key, String def) {
		String v = getAttribute(key);
		return v != null ? v : def;
	}

	/** An attribute that reads as trueText or falseText (in any case); def when absent or neither. */
	public boolean getBooleanAttribute(String key, String trueText, String falseText, boolean def) {
		String v = getAttribute(key);
		return v == null ? def : v.equalsIgnoreCase(trueText) ? true : v.equalsIgnoreCase(falseText) ? false : def;
	}

	public double getDoubleAttribute(String key) {
		String v = getAttribute(key);
		return v != null ? Double.parseDouble(v.trim()) : 0;
	}

	public int getIntAttribute(String key, int def) {
		String v = getAttribute(key);
		try {
			return v != null ? Integer.parseInt(v.trim()) : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public void save(File file) throws IOException {
		OutputStream out = new java.io.FileOutputStream(file);
		try {
			write(out);
		} finally {
			out.close();
		}
	}
}
