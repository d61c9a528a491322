package com.solvalio.android.pdf.text;

/**
 * Text-extraction element that can be merged with cells, lines and groups. Two elements side by
 * side are merged by mergeWith (through joinWith, whose double dispatch reaches the other
 * element's tryAddChar, tryJoinLine or joinWithGroup); composites (PathComposite, SegmentChain)
 * take elements in by subtract (into an overlapping part) and intersect (at their end).
 */
public interface Mergeable<T extends Mergeable<T>> extends Element, SpanQuad {
	
        @Override
        public Bounds getExtent();

	
	public default int compareOrder( Mergeable<?> e ) {
		return distanceFromStart(e);
	}
	
	public default int compareFirst( Mergeable<?> e ) {
		return measureTo(e);
	}


	public double getBottom();


	public double getTop();


	public default double getEnd() {
		return getRight();
	}


	public default double getStart() {
		return getLeft();
	}


	@Override
	public default double getLeft() {
		return getExtent().getLeft();
	}


	@Override
	public default double getRight() {
		return getExtent().getRight();
	}


	@Override
	public default double getColumnWidth() {
		return getAverageWeight();
	}


	/** The box of the element's characters, upright. */
	public default Bounds getOutline() {
		return getExtent();
	}


	public default Bounds getCharBounds() {
		return getExtent();
	}


	/** The usual space between the element's characters: their average width. */
	public default double getSpacing() {
		return getAverageWeight();
	}


	/** The element side by side with other made one, or null if they do not belong together. */
	public default Mergeable<?> mergeWith( Mergeable<?> other ) {
		return joinWith(other);
	}


	/** This element with other taken into the part it overlaps, or null. */
	public default Mergeable<?> subtract( Mergeable<?> other ) {
		return mergeWith(other);
	}


	/** This element with other joined at its end, or null. */
	public default Mergeable<?> intersect( Mergeable<?> other ) {
		return joinWith(other);
	}


	/** Lines of text from this element down to other (0 when they touch). */
	public default int measureTo( Mergeable<?> other ) {
		return compareFirst(other);
	}


	public default int distanceFromStart( Mergeable<?> other ) {
		return compareOrder(other);
	}


	@Override
	public Bounds getBounds();


	public default double getMinHalfWidth() {
		return getHeight() * 0.1;
	}


	@Override
	public boolean hasNonNegativeSize();


	@Override
	public boolean hasText();


	public Mergeable<?> joinWith( Mergeable<?> mergeable );


	public Mergeable<?> tryAddCharAlt( Cell cell );


	public Mergeable<?> joinWithGroup( TextGroup textGroup );


	public Mergeable<?> tryJoinLine( TextLine textLine );


	public T mergeAt( T other, Bounds ref );


	@Override
	public double getXSpan();


	public Mergeable<?> tryMergeWith( TextGroup textGroup );


	public Mergeable<?> tryAddChar( Cell cell );


	public T mergeWithAt( T other, Bounds ref );


	@Override
	public double getWidth();


	public default Mergeable<?> dispatchTo( Mergeable<?> e ) {
		return subtract(e);
	}


	public default double getAverageWeight() {
		return 0;
	}


	public Mergeable<?> tryAddLine( TextLine textLine );


}
