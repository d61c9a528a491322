/*
 * Keeps a current GraphicsState3 and a stack of saved copies: push saves a clone and pop brings
 * it back. Popping with nothing saved gives a fresh default state, and the constructor clones
 * any state it is given.
 */
package com.solvalio.android.pdfViewer.content;

import java.util.Stack;

public class GraphicsStateStack {

	private GraphicsState3 current;
	
	private Stack saved = new Stack();
	
	public GraphicsStateStack(GraphicsState3 state){
		current = state == null ? new GraphicsState3() : (GraphicsState3) state.clone(); 
	}
	
	
	public void pop() {
		current = saved .size() > 0 ? (GraphicsState3) saved.pop() : new GraphicsState3();
	}

	public void push() {
		saved.push(current.clone());
	}
	
	/** Concatenates a matrix to the current transformation. */
	public void transform(android.graphics.Matrix m) {
		current.getCtm().preConcat(m);
	}

	public GraphicsState3 getCurrent(){
		return current;
	}
	
	

}
