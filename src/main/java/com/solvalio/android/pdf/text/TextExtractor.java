package com.solvalio.android.pdf.text;

import android.graphics.RectF;

import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.TextSelection;

import java.util.StringTokenizer;
import java.util.Vector;

public class TextExtractor {

    /**
     * the text elements to extract from
     */
	private Vector textItems;
	private String wordDelimiters = " ,/;\n><():?&";
	private char[] openingQuotes = {'\"', (char)0x201c, (char)0x2018, (char)0x201a};
	private char[] closingQuotes = {'\"', (char)0x201d, (char)0x2019, (char)0x201b};
	private String sentenceEnd = ".";
	private static final String lineSeparator = System.getProperty("line.separator");

	/**
	 * Constructor
	 * @param items the text elements
	 */
	public TextExtractor(Vector items){
		textItems = items;
	}

	/**
	 * Puts the runs in reading order (TextContent.compareTo). That order is not transitive (runs
	 * count as one line when they overlap enough), which Collections.sort refuses on large pages,
	 * so each run is moved back behind the last run that comes before it.
	 */
	private static void sort(Vector items) {
		for (int i = 1; i < items.size(); i++) {
			TextContent run = (TextContent) items.get(i);
			int j = i;
			while (j > 0 && ((TextContent) items.get(j - 1)).compareTo(run) > 0)
				j--;
			items.add(j, items.remove(i));
		}
	}

	/** Copies of the runs, which merging changes, so that each question starts from the runs as read. */
	private static Vector copy(Vector items) {
		Vector copies = new Vector();
		for (Object item : items)
			copies.add(((TextContent) item).subRun(0, ((TextContent) item).length()));
		return copies;
	}

	/** The text inside a rectangle: the characters of each line that it covers, with their quadrilaterals. */
	public TextSelection select(RectF rect) {
		Vector<TextPosition> found = new Vector<TextPosition>();
		Vector lines = new Vector();
		if (textItems != null) {
			sort(textItems);
			for (Object line : TextContent.mergeRuns(copy(textItems), true)) {
				TextPosition p = ((TextContent) line).textInRect(rect);
				if (p != null) {
					found.add(p);
					lines.add(line);
				}
			}
		}
		return new TextSelectionImpl(found, lines);
	}

	private boolean containsChar(char chars[], char c){
		for (int i = 0; i < chars.length; i++){
			if (chars[i] == c)
				return true;
		}
		
		return false;
	}
	
	public String getText() {
		StringBuffer buff = new StringBuffer();

		if (textItems != null){
			sort(textItems);
			appendLines(textItems, buff);
		}
		
		return buff.toString();
	}
	
	public void appendLines(Vector items, StringBuffer buff) {
	  Vector lines = TextContent.mergeRuns(copy(items), true);
 
		TextContent textcont;
		for (int i = 0; i < lines.size(); i++){
			textcont = (TextContent)lines.get(i);
			buff.append(textcont.getText());
			buff.append(lineSeparator);
		}
	}
	/**
	 * 
	 * @return a vector holding the item of each grouped line, in reading order.
	 */
	public Vector getLines() {
		Vector result = new Vector();

		if (textItems != null){
			sort(textItems);
			Vector lines = TextContent.mergeRuns(copy(textItems), true);
			for (int i = 0; i < lines.size(); i++){
				result.add(((TextContent)lines.get(i)).toTextPosition());
			}

			return result;
		}
		
		return result;
	}

	/**
	 * 
	 * @return a vector holding the item of each word, split at the
	 * word delimiters, in reading order.
	 */
	public Vector getSplitWords() {
		Vector result = new Vector();
		
		if (textItems != null){
			sort(textItems);
			Vector lines = TextContent.mergeRuns(copy(textItems), false);
			for (int i = 0; i < lines.size(); i++){
				TextContent line = (TextContent)lines.get(i);

				// split the text into parts at each delimiter
				String words = line.getText();
				int last = 0, curr = 0;
				for (; curr < words.length(); curr++){
					if (wordDelimiters.indexOf(words.charAt(curr)) != -1) {
						if (curr != last) {
							result.add(line.subRun(last, curr).toTextPosition());
						}
						// leave the delimiter out of the items...
						last = curr+1;
					}
				}
				
				if (curr != last) {
					result.add(line.subRun(last, curr).toTextPosition());
				}
			}
	
			return result;
		}
		
		return result;
	}


	/**
	 * 
	 * @return a vector of words (Strings) in the order of reading. Trailing periods,
	 * leading opening quotes and trailing closing quotes are trimmed from each word.
	 */
	public Vector getWords() {
	  Vector result = new Vector();
		if (textItems != null){
			sort(textItems);
			StringBuffer buff = new StringBuffer();
			// get the page text line by line
			appendLines( textItems, buff );
			StringTokenizer strto = new StringTokenizer(buff.toString(), wordDelimiters, false);
			
			String word = null;
			while (strto.hasMoreElements()){
				word = strto.nextElement().toString();
				
				// trim the trailing periods and closing quotes
				while ((word.length() > 0) && (word.endsWith(sentenceEnd) || containsChar(closingQuotes, word.charAt(word.length()-1)))){
					word = word.substring(0, word.length()-1);
				}
				
				// trim the beginning
				while ((word.length() > 0) && (containsChar(openingQuotes, word.charAt(0)))){
					word = word.substring(1);
				}

				// trim the ending
				while ((word.length() > 0) && (containsChar(closingQuotes, word.charAt(word.length()-1)))){
					word = word.substring(0, word.length()-1);
				}
				
				if (word.length() >= 1)
					result.add(word);
			}
			
			return result;
		}
		
		return result;
	}

}
