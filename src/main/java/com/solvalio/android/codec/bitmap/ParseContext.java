/*
 * Holds one nesting level of a parse: the elements and commands collected at this level, a link to
 * the enclosing context, and per-level drawing fields. Element lookups fall back through the
 * parent chain.
 */
package com.solvalio.android.codec.bitmap;

import java.util.Vector;

public class ParseContext {
	public  static final int MODE_ZERO = 0;
	public  static final int MODE_ONE = 1;
	public  static final int MODE_TWO = 2;
	public  static final int MODE_THREE = 3;
	public  static final int MODE_FOUR = 4;
	public  static final int NONE = -1;
	
	ParseContext parent;
	byte rowData[];
	
	int index;
	Vector elements;

	private Vector commands;
	byte flag;
	
	int lineWidth;
	int currentColor;
	
	int x;
	int y;
	int offset;

	public ParseContext(ParseContext parent) {
		this.parent = parent;
		currentColor= 1;
		rowData		= null;
		elements	= new Vector();
		index		= 0;
		commands	= new Vector();
	}
	
	/**
	 * Searches newest first, so the latest element with a given id hides older ones and any in
	 * parents; returns null if none matches.
	 */
	public Element findElement(int id) {
		int i = elements.size() - 1;
		
		while (i >= 0) {
			Element e = (Element)elements.get(i--);
			if (e.id == id)
				return e;
		}
		
		if (parent != null)
			return parent.findElement(id);
		
		return null;
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public Vector getCommands() {
		return commands;
	}
	
	public void addCommand(Command command) {
		commands.add(command);
	}
	
	public void addElement(Element element) {
		elements.add(element);
	}
	
	/**
	 * Throws ArrayIndexOutOfBoundsException when no command has been added.
	 */
	public Command lastCommand() {
		return (Command)commands.get(commands.size() - 1);
	}

	public Element getElement(int i) {
		return (Element)elements.get(i);
	}
	
	public int getElementCount() {
		return elements.size();
	}

	public Element lastElement() {
		if (elements.size() > 0)
			return (Element)elements.get(elements.size() - 1);
		
		return null;
	}	
}
