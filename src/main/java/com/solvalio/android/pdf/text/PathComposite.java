package com.solvalio.android.pdf.text;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * A chain of path elements that behaves as a single composite
 * mergeable and tracks the bounds and outline of its parts.
 */
public class PathComposite extends BaseRegion implements Mergeable<PathComposite> {
	/**
	 * A toggle to switch off assertion-based debugging in
	 * the class' code
	 */
	private static final boolean assertionsOff = true;

	protected List<Mergeable<?>> segments = new LinkedList<Mergeable<?>>();
	protected Bounds bounds;
	protected Bounds outline;

	/**
	 * Creates a composite containing two mergeables. Composites passed in
	 * contribute their segments instead of themselves.
	 * @param first the first path element to include 
	 * @param second the second path element to include 
	 * @exception IllegalArgumentException thrown when any parameter is null
	 */
	public PathComposite(Mergeable<?> first, Mergeable<?> second) {
		super();
		if ((first == null) || (second == null))
			throw new IllegalArgumentException();

		if (first instanceof PathComposite)
			segments.addAll(((PathComposite) first).segments);
		else
			segments.add(first);

		if (second instanceof PathComposite)
			segments.addAll(((PathComposite) second).segments);
		else
			segments.add(second);

		// combine bounds and outline of the two items
		bounds = first.getBounds().clone();
		outline = first.getOutline().clone();
		bounds.expandTo(second.getBounds());
		outline.expandTo(second.getOutline());
	}

	/**
	 * Creates a composite containing any number of mergeables.
	 * @param segments the list of path elements to include 
	 */
	public PathComposite(List<Mergeable<?>> segments) {
		for (Mergeable<?> i : segments) {
			// append an item to the chain
			this.segments.add(i);
			// combine bounds and outline of the items
			if (bounds == null) {
				bounds = i.getBounds().clone();
				outline = i.getOutline().clone();
			} else {
				bounds.expandTo(i.getBounds());
				outline.expandTo(i.getOutline());
			}
		}
	}


	/**
	 * Merges two composites end to end
	 * @param chain another composite to be joined at the end of
	 * the current composite
	 * @return
	 * <tt>null</tt> if the last segment of this composite does not join the
	 * first segment of the other one, <br>
	 * otherwise this composite, or its only segment if a single one is left
	 */
	private Mergeable<?> joinChains(PathComposite chain) {
		ListIterator<Mergeable<?>> head = segments.listIterator(segments.size());
		ListIterator<Mergeable<?>> body = chain.segments.listIterator();			
		Mergeable<?> joined = body.next();

		// fail if heads and bodies are not contiguous
		if ((joined = head.previous().joinWith(joined)) == null)
			return null;
		body.remove(); head.remove();

		// successfully merged...
		// now look for more contiguous segments and try to keep merging chains

		// first to the left of the join point...
		while (head.hasPrevious()) {
			Mergeable<?> temp = head.previous().joinWith(joined);
			if (temp == null) {
				head.next();
				break;
			}
			head.remove();
			joined = temp;
		}
		// ...then to the right...
		while (body.hasNext()) {
			Mergeable<?> temp = joined.joinWith(body.next());
			if (temp == null) {
				body.previous();
				break;
			}
			body.remove();
			joined = temp;
		}

		// now push all remaining chain elements into the composite
		while (true) {
			// add the joined element
			head.add(joined);
			// update bounds and outline
			bounds.expandTo(joined.getBounds());
			outline.expandTo(joined.getOutline());
			if (!body.hasNext())
				break;
			joined = body.next();
		}
		
		// promote single segment composites to single objects
		return simplify();
	}

	/**
	 * Walks both chains in order and subtracts overlapping segments from
	 * each other.
	 * @return 
	 * <tt>null</tt> if no overlapping pair could be subtracted <br>
	 * otherwise a new <tt>PathComposite</tt> holding the resulting segments
	 * of both chains
	 */
	private Mergeable<?> intersectChains( PathComposite other ) {
		// collect all resulting segments here
		List<Mergeable<?>> intersection = new LinkedList<Mergeable<?>>();
		Iterator<Mergeable<?>> my = segments.listIterator();
		Iterator<Mergeable<?>> their = other.segments.listIterator();
		boolean fragmented = false;

		if (!assertionsOff && !(my.hasNext() && their.hasNext()))
			throw new AssertionError();

		// already buffer the first two elements in the iterators...
		Mergeable<?>
		moving = null,
		mine = my.next(),
		fixed = their.next();

		// while both iterators still hold waiting elements...
		while (mine != null && fixed != null) {
			// element of this chain to keep for the next round
			moving = null;

			// merge the segments if they overlap...
			if (BlockClusterer.canMerge(mine, fixed)) {
				Mergeable<?> cut = mine.subtract( fixed );
				if ( cut == null ) {
					// ... create a chain instead (do not drop it!)
					cut = new SegmentChain( mine, fixed );
				}
				else {
					fragmented = true;
				}
				intersection.add( cut );
				fixed = null;
			}
			// if there's no overlap the element further left goes first
			else if ( mine.getLeft() < fixed.getLeft() ) {
				intersection.add( mine );
			}
			else {
				intersection.add( fixed );
				// keep the current element of this chain
				moving = mine;
				fixed = null;
			}

			// move scanning pointers along the lists
			if (moving == null && my.hasNext())
				mine = my.next();
			else
				mine = moving;
			// fetch the next element of the other chain if needed
			if (fixed == null && their.hasNext())
				fixed = their.next();
		}

		// only one of the two iterators below should be active
		if (!assertionsOff && (mine == null && my.hasNext()))
			throw new AssertionError();
		if (!assertionsOff && (fixed == null && their.hasNext()))
			throw new AssertionError();
		// we must have finished iterating lists...
		if (!assertionsOff && !(mine == null || fixed == null))
			throw new AssertionError();

		// add the final element if any, discard null elements
		if (mine == null)
			mine = fixed;
		if (mine != null)
			intersection.add(mine);

		// copy all remaining element from one of the two iterators 
		Iterator<Mergeable<?>> region = my.hasNext() ? my : their;
		while (region.hasNext())
			intersection.add(region.next());

		return fragmented ? new PathComposite(intersection) : null;
	}


	/**
	 * Joins another element to the start of the composite chain, adjusting
	 * the first segment. The element must not be a <tt>PathComposite</tt>.
	 * @param other the element to join
	 * @return
	 * <tt>null</tt> if the element lies further from the start than the first
	 * segment reaches, or if it cannot be joined with the first segment <br>
	 * otherwise this composite, or its only segment if a single one is left
	 */
	private Mergeable<?> cutFirst(Mergeable<?> other) {
		// head of composite
		ListIterator<Mergeable<?>> body = segments.listIterator();
		Mergeable<?> moving = body.next(), temp = null;

		// with more than one segment, the element must not lie beyond the
		// first one
		if (body.hasNext()) {
			int mid = moving.measureTo(body.next());
			if ( moving.distanceFromStart(other) > mid )
				return null; 
			// step back so the cursor sits behind the first segment again
			body.previous(); body.previous(); body.next();
		}

		// merge other with first body element
		if ((moving = other.joinWith(moving)) != null) {
			// trim first body element, it has been merged
			body.remove();
			// now look for more contiguous body segments up ahead
			// and try to keep merging
			while (body.hasNext()) {
				temp = moving.joinWith(body.next());
				if (temp == null) {
					body.previous();
					break;
				}
				// move fwd
				body.remove();
				moving = temp;
			}
			body.add(moving);
			// update bounds and outline
			bounds.expandTo(moving.getBounds());
			outline.expandTo(moving.getOutline());
		}

		// promote single segment composites to single objects
		return moving == null ? null : simplify();
	}

	private Mergeable<?> simplify() {
		return segments.size() == 1 ? segments.get(0) : this;
	}


	/**
	 * Joins another element to the end of the composite chain, adjusting the
	 * last segment. The element must not be a <tt>PathComposite</tt>.
	 * @param other the element to join
	 * @return
	 * <tt>null</tt> if the element cannot be joined with the last segment <br>
	 * otherwise this composite, or its only segment if a single one is left
	 */
	private Mergeable<?> cutLast(Mergeable<?> other) {
		// tail of composite
		ListIterator<Mergeable<?>> body = segments.listIterator(segments.size());
		Mergeable<?> moving = other, temp = null;

		// merge other with last body element
		if ((moving = body.previous().joinWith(moving)) != null) {
			// trim last body element, it has been merged
			body.remove();
			// now look for more contiguous body segments and try to keep merging
			while (body.hasPrevious()) {
				temp = body.previous().joinWith(moving);
				if (temp == null) {
					body.next();
					break;
				}
				// move back
				body.remove();
				moving = temp;
			}
			body.add(moving);
			// update bounds and outline
			bounds.expandTo(moving.getBounds());
			outline.expandTo(moving.getOutline());
		}

		// promote single segment composites to single objects
		return moving == null ? null : simplify();
	}


	/**
	 * Measures from the last segment of the composite to the given element.
	 */
	@Override
	public int measureTo(Mergeable<?> other) {
		// delegate...
		return segments.get(segments.size() - 1).measureTo(other);
	}

	@Override
	public PathComposite mergeAt(PathComposite other, Bounds constraints) {
		return null;
	}

	/**
	 * @return the outline of the composite.
	 */
	@Override
	public Bounds getExtent() {
		return outline;
	}

	/**
	 * Unites the given line with the composite.
	 * @see #unite(Mergeable)
	 */
	@Override
	public Mergeable<?> tryAddLine(TextLine other) {
		return unite( other );
	}

	/**
	 * Unites the given cell with the composite.
	 * @see #unite(Mergeable)
	 */
	@Override
	public Mergeable<?> tryAddCharAlt(Cell other) {
		return unite( other );
	}

	/**
	 * Joins the given group to the start of the composite.
	 * @see #intersectWith(Mergeable)
	 */
	@Override
	public Mergeable<?> joinWithGroup(TextGroup vertical) {
		return intersectWith( vertical );
	}

	/**
	 * Not supported by composites.
	 * @return always <tt>null</tt>
	 */
	@Override
	public PathComposite mergeWithAt(PathComposite chain, Bounds gaps) {
		return null;
	}

	/**
	 * Joins the given line to the start of the composite.
	 * @see #intersectWith(Mergeable)
	 */
	@Override
	public Mergeable<?> tryJoinLine(TextLine horizontal) {
		return intersectWith( horizontal );
	}

	/**
	 * Joins the given cell to the start of the composite.
	 * @see #intersectWith(Mergeable)
	 */
	@Override
	public Mergeable<?> tryAddChar(Cell vertical) {
		return intersectWith( vertical );
	}

	/**
	 * Subtracts the given element from the first segment of this composite
	 * that overlaps it, then keeps joining the result with its neighbours.
	 * 
	 * @param other the element to subtract
	 * @return <ul>
	 * <li> this composite, or its only segment, after the subtraction
	 * <li> <tt>null</tt> if an overlapping segment was found but the
	 * subtraction gave no result
	 * <li> this composite with <tt>other</tt> inserted if nothing overlaps
	 * </ul>
	 */
	@Override
	public Mergeable<?> subtract(Mergeable<?> other) {	    
		if (other instanceof PathComposite) 
			return intersectChains((PathComposite)other);

		// set once a segment overlapping the element is found
		boolean found = false;
		for (ListIterator<Mergeable<?>> body = segments.listIterator(); body.hasNext(); ) {
			Mergeable<?> temp, moving = body.next();
			if (BlockClusterer.canMerge(moving, other)) {
				found = true;
				if ((temp = moving.subtract(other)) != null) {
					// delete the element that has been merged
					body.remove();
					// update bounds and outline
					bounds.expandTo(temp.getBounds());
					outline.expandTo(temp.getOutline());
					// now look for more contiguous segments and try to keep merging
					while (body.hasNext()) {
						Mergeable<?> joined = temp.joinWith(body.next());
						if (joined == null) {
							body.previous();
							break;
						}
						body.remove();
						temp = joined;
					}
					while (body.hasPrevious()) {
						Mergeable<?> joined = body.previous().joinWith(temp);
						if (joined == null) {
							body.next();
							break;
						}
						body.remove();
						temp = joined;
					}                           
					// add final patched element to the composite
					body.add(temp);

					return simplify();
				}
			}
		}

		// an overlapping segment could not be subtracted
		if (found)
			return null;

		// nothing overlaps: insert the element in order
		insertSorted(other);

		return this;
	}



	/**
	 * Joins this composite end to end with another mergeable.
	 * 
	 * @param other the mergeable to join this object with
	 * @return <ul>
	 * <li> the composite joined with <tt>other</tt>, or its only segment
	 * <li> <tt>null</tt> if <tt>other</tt> cannot be joined to the end
	 * </ul>
	 */
	@Override
	public Mergeable<?> joinWith(Mergeable<?> other) {
		if (other instanceof PathComposite) 
			return joinChains((PathComposite)other);

		return cutLast(other);
	}


	@Override
	public List<? extends Element> getElements() {
		return segments;
	}

	/**
	 * Measures the distance of the given element from the start of the
	 * composite, as reported by its first segment.
	 */
	@Override
	public int distanceFromStart( Mergeable<?> token ) {
		return segments.get(0).distanceFromStart(token);
	}


	/**
	 * Joins the given element to the start of this composite. A composite
	 * argument gets this composite joined to its end instead.
	 * @param other the element to join
	 * @return
	 * <tt>null</tt> if the element cannot be joined <br>
	 * otherwise the joined composite, or its only segment
	 */
	public Mergeable<?> intersectWith(Mergeable<?> other) {
		if (other instanceof PathComposite) 
			return ((PathComposite)other).joinChains(this);

		return cutFirst(other);
	}


	/**
	 * Inserts the element before the first segment whose bottom is lower
	 * than the element's bottom, or at the end, and updates bounds and outline.
	 * @param other the element to insert
	 */
	protected void insertSorted( Mergeable<?> other ) {
		// head of composite
		ListIterator<Mergeable<?>> body = segments.listIterator();
		Mergeable<?> moving = null;
		while (body.hasNext()) {
			moving = body.next();
			// check if the object fits *before* the current element
			if ( other.getBottom()  > moving.getBottom() ) {
				// step back to insert in front of it
				body.previous();
				break;
			}
			moving = null;
		}
		body.add(other);
		bounds.expandTo(other.getBounds());
		outline.expandTo(other.getOutline());
	}


	/**
	 * Unites the given element with the first segment of this composite
	 * that overlaps it, then keeps joining the result with its neighbours.
	 * @param other the element to unite with the composite
	 * @return
	 * <tt>null</tt> if an overlapping segment was found but the
	 * subtraction gave no result <br>
	 * this composite, or its only segment, after the merge <br>
	 * this composite with <tt>other</tt> inserted if nothing overlaps
	 */
	public Mergeable<?> unite(Mergeable<?> other) {
		if (other instanceof PathComposite) 
			return ((PathComposite)other).intersectChains(this);

		// set once a segment overlapping the element is found
		boolean found = false;
		for (ListIterator<Mergeable<?>> body = segments.listIterator(); body.hasNext(); ) {
			Mergeable<?> temp, moving = body.next();
			if (BlockClusterer.canMerge(moving, other)) {
				found = true;
				if ((temp = other.subtract(moving)) != null) {
					// delete the element that has been merged
					body.remove();
					// update bounds and outline
					bounds.expandTo(temp.getBounds());
					outline.expandTo(temp.getOutline());
					// now look for more contiguous segments and try to keep merging
					while (body.hasNext()) {
						Mergeable<?> joined = temp.joinWith(body.next());
						if (joined == null) {
							body.previous();
							break;
						}
						body.remove();
						temp = joined;
					}
					while (body.hasPrevious()) {
						Mergeable<?> joined = body.previous().joinWith(temp);
						if (joined == null) {
							body.next();
							break;
						}
						body.remove();
						temp = joined;
					}                           
					// add final patched element to the composite
					body.add(temp);

					return simplify();
				}
			}
		}

		// an overlapping segment could not be merged
		if (found)
			return null;

		// nothing overlaps: insert the element in order
		insertSorted(other);

		return this;
	}

	/**
	 * Unites the given group with the composite.
	 * @see #unite(Mergeable)
	 */
	@Override
	public Mergeable<?> tryMergeWith(TextGroup other) {
		return unite( other );
	}


	/**
	 * Appends the composite to the given buffer.
	 * @param buf the buffer to append to
	 * @param context the element deciding whether separators are written
	 */
	@Override
	public void writeWithSeparator(Appendable buf, Element context) {
		try {
			// a composite only contributes separators
			if ( context.isEmpty() ) {
				buf.append(new StringBuilder().append( lineSeparator).append( lineSeparator ).toString());					
			}
		} catch (IOException e) {
			// ignored
		}
	}


	/**
	 * @return the <tt> bounds </tt> of the composite.
	 */
	@Override
	public Bounds getBounds() {
		return bounds;
	}

	/**
	 * @return the left side of the outline.
	 */
	@Override
	public double getLeft() {
		return outline.getLeft();
	}

	/**
	 * @return the top side of the outline.
	 */
	@Override
	public double getTop() {
		return outline.getTop();
	}

	/**
	 * @return the right side of the outline.
	 */
	@Override
	public double getRight() {
		return outline.getRight();
	}

	/**
	 * @return the bottom side of the outline.
	 */
	@Override
	public double getBottom() {
		return outline.getBottom();
	}

	/**
	 * @return always 0 for a composite
	 */
	public double getDx() {
		return 0;
	}

	/**
	 * @return always 0 for a composite
	 */
	public double getDy() {
		return 0;
	}

}
