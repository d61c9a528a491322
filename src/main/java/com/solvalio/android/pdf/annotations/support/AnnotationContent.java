/*
 * Keeps three separate references to an annotation's content: a saved value, an unsaved working
 * value and the value it was created with. All three start equal, and setValue and setCurrent
 * change them independently. Nothing reassigns original after construction, so it stays the
 * construction value.
 */
package com.solvalio.android.pdf.annotations.support;

/**
 * Helper class for holding the saved, current and original content of an annotation.
 */
public class AnnotationContent {

	private Object value;
	private Object current;
	private Object original;
	
    /**
     * Creates a new content object, that holds the initial, mutable, and original value.
     */
    public AnnotationContent(Object content) {
    	// No copy is made, so all three slots share one object until one of them is replaced.
    	this.value = content;
    	this.current = content;
    	this.original = content;
    }
    
    /**
     * Returns the current, saved value of the content.
     */
    public Object getValue() {
    	return value;
    }
    
    /**
     * Updates the current, unsaved value of the content.
     */
    public void setCurrent(Object content) {
    	current = content;
    }
    
    /**
     * Returns the current, unsaved value of the content.
     */
    public Object getCurrent() {
    	return current;
    }
    
    /**
     * Saves the provided value.
     */
    public void setValue(Object content) {
    	value = content;
    }
    
    /**
     * Returns the original content given when this object was created.
     */
    public Object getOriginal() {
    	return original;
    }
}
