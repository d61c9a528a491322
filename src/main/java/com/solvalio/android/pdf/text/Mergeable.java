package com.solvalio.android.pdf.text;

/**
 * Text-extraction element that can be merged with cells, lines and groups.
 */
public interface Mergeable<T extends Mergeable<T>> extends Element {
	
        @Override
        public Bounds getExtent();

	
	public int compareOrder( Mergeable<?> e );
	
	public int compareFirst( Mergeable<?> e );


	public double getBottom();


	public double getTop();


	public double getEnd();


	public double getStart();


	@Override
	public Bounds getBounds();


	public double getMinHalfWidth();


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


	public Mergeable<?> dispatchTo( Mergeable<?> e );


	public double getAverageWeight();


	public Mergeable<?> tryAddLine( TextLine textLine );


}
