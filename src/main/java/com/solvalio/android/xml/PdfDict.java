package com.solvalio.android.xml;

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
		StringBuilder sb = new StringBuilder("<").append(name);
		for (Map.Entry<String, Object> a : attributes.entrySet())
			sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue().toString())).append('"');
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
}
