/*
 * Keeps a current GraphicsState3 and a stack of saved copies: save pushes a clone and restore pops
 * it back. Restoring with nothing saved gives a fresh default state, and the constructor clones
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
	
	
	public void restore() {
		current = saved .size() > 0 ? (GraphicsState3) saved.pop() : new GraphicsState3();
	}

	public void save() {
		saved.push(current.clone());
	}
	
	public GraphicsState3 getCurrent(){
		return current;
	}
	
	

}
