package com.solvalio.notes.javascript.dialogs;

/**
 * Formats input text against a javascript field mask.
 * '9' takes a digit, 'A' a letter, 'X' a letter or digit, '?' any character,
 * '*' the rest of the input, '\' escapes the next mask character and
 * '<', '>' and '=' switch to lower case, upper case or unchanged case.
 */
public class MaskFormatter {

	private int caseMode;
	private String mask;
	
	/**
	 * Mask Formatter constructor
	 * 
	 * @param mask - the mask to be used for formatting.
	 */
	public MaskFormatter(String mask) {
		this.mask = mask;
	}
	
	private char applyCase(char chr) {
		switch (caseMode) {
		case -1:
			chr = Character.toLowerCase(chr);
			break;
		case 1:
			chr = Character.toUpperCase(chr);
			break;
		}
		return chr;
	}
	
	public String formatInput(String value) {
		caseMode = 0;
		int idx = 0;
		StringBuffer output = new StringBuffer();
		for(int i = 0; i < mask.length() && idx < value.length(); i++) {
			char m = mask.charAt(i);
			switch (m) {
				case '9': {
					while (idx < value.length()) {
						if (Character.isDigit(value.charAt(idx))) {
							output.append(applyCase(value.charAt(idx)));
							++idx;
							break;
						} else {
							++idx;
						}
					}
					break;
				}
				case 'A': {
					while (idx < value.length()) {
						if (Character.isLetter(value.charAt(idx))) {
							output.append(applyCase(value.charAt(idx)));
							++idx;
							break;
						} else {
							++idx;
						}
					}
					break;
				}
				case '*': {
					output.append(value.substring(idx));
					idx = value.length();
					break;
				}
				case 'X': {
					while (idx < value.length()) {
						if (Character.isLetterOrDigit(value.charAt(idx))) {
							output.append(applyCase(value.charAt(idx)));
							++idx;
							break;
						} else {
							++idx;
						}
					}
					break;
				}
				case '?': {
					output.append(value.charAt(idx));
					++idx;
					break;
				}
				case '\\':
					++i;
				default: {
					output.append(mask.charAt(i));
					break;
				}
				
				// cases that affect all mask that come after it.
				case '=': 
					caseMode = 0; 
					break;
				case '>':
					caseMode = 1;
					break;
				case '<':
					caseMode = -1;
					break;
			}
		}
		return output.toString();
	}
	
}
