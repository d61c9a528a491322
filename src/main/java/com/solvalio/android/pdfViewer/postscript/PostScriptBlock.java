package com.solvalio.android.pdfViewer.postscript;

import com.solvalio.android.pdf.PDFException;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * A procedure of a PostScript calculator function: its items in order. Nested procedures are
 * operands of the if and ifelse that follow them.
 */
public class PostScriptBlock {
	private final PostScriptBlock parent;
	private final List<PostScriptElement> elements = new ArrayList<PostScriptElement>();

	public PostScriptBlock(PostScriptBlock parent) {
		this.parent = parent;
	}

	public PostScriptBlock getParent() {
		return parent;
	}

	public void addElement(PostScriptElement element) {
		elements.add(element);
	}

	public void addOperator(PostScriptOperator op) {
		elements.add(new PostScriptElement(op));
	}

	public void execute(Stack<Object> stack) throws PDFException {
		for (PostScriptElement e : elements) {
			if (e.value instanceof PostScriptOperator)
				((PostScriptOperator) e.value).execute(stack);
			else
				stack.push(e.value);
		}
	}
}
