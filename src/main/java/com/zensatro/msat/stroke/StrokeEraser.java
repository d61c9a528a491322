/*
 * Erases the parts of loaded strokes that fall under a capsule-shaped eraser: a circle at each end
 * of the eraser's move, joined by a four-cornered polygon. loadStrokes copies the store's finished
 * strokes into StrokeRecord entries in segments, the working set that every later call reads and
 * rewrites. Each erase call rebuilds the eraser geometry and splits any record it touches into
 * pieces whose stroke is null, removing the original and listing its stroke in erasedStrokes.
 * buildOutputStrokes then turns those pieces into new VOStroke objects, and clear empties the
 * shared lists before the next session. The expected order is loadStrokes, one or more erase
 * calls, then buildOutputStrokes and getErasedStrokes.
 */
package com.zensatro.msat.stroke;

import android.graphics.Path;
import android.graphics.RectF;

import com.zensatro.msat.undo.StrokeStore;
import com.zensatro.msat.common.VOPoint;
import com.zensatro.msat.common.VOStroke;

import java.util.ArrayList;
import java.util.List;

/**
 * The StrokeEraser class offers a way to erase strokes with a separate rectangle component and two circle caps
 * on each side.
 * The erase algorithm works by preserving the stroke segments which are not inside the eraser.
 * Every stroke is segmented into several StrokeRecord which represent the points in common.
 */
public final class StrokeEraser
{
    /**
     * Working set of records: the originals from loadStrokes plus the pieces erase creates, which
     * have a null stroke; pieces replace their parent within the same call.
     */
    private final List<StrokeRecord> segments;
    /**
     * Original strokes whose records erase removed, in removal order; pieces from earlier erase
     * calls have no stroke and are never listed here.
     */
    private final ArrayList<VOStroke> erasedStrokes;
    /**
     * Filled by buildOutputStrokes and emptied only by clear, so results add up across calls until
     * then.
     */
    private final ArrayList<VOStroke> outputStrokes;
    /**
     * Either empty, when start and end coincide, or exactly four corners in perimeter order, which
     * isPointInPolygon relies on.
     */
    private final List<VOPoint> eraserPolygon;
    /**
     * Distance between eraserStart and eraserEnd for the current erase call; zero means the eraser
     * is a single circle.
     */
    private float eraserLength;
    private final VOPoint eraserStart;
    private final VOPoint eraserEnd;
    /**
     * Radii are the point's pressure times the eraser width, e.g. pressure 0.5 and width 8 give 4.
     */
    private float startRadius;
    private float endRadius;


    /**
     * Default constructor.
     */
    public StrokeEraser()
    {
        eraserPolygon = new ArrayList<VOPoint>();
        eraserStart = new VOPoint(0, 0, 0);
        eraserEnd = new VOPoint(0, 0, 0);
        eraserLength = 0;
        startRadius = 0;
        endRadius = 0;

        segments = new ArrayList<StrokeRecord>();
        erasedStrokes = new ArrayList<VOStroke>();
        outputStrokes = new ArrayList<VOStroke>();
    }


    /**
     * Loads strokes into the {@link StrokeEraser} internal strokes list.
     * @param store A stroke store.
     */
    public void loadStrokes(final StrokeStore store)
    {
        // Only finished strokes are loaded; segments is appended to, so loading twice without
        // clear yields duplicate records.
        final List<VOStroke> validStrokes = store.getValidStrokes();

        for (int i = 0, end = validStrokes.size(); i < end; i++)
        {
            final VOStroke stroke = validStrokes.get(i);
            final StrokeRecord record = new StrokeRecord();
            // The cast requires getPoints to return an ArrayList, otherwise a ClassCastException
            // is thrown; the record keeps the same list reference as the stroke.
            record.points = (ArrayList<VOPoint>) stroke.getPoints();
            record.stroke = stroke;
            record.color = stroke.getColor();
            record.width = stroke.getWidth();
            record.weight = stroke.getWeight();
            segments.add(record);
        }
    }


    /**
     * The erase algorithm works by creating a stroke segment based on the eraser pressure.
     * @param first The first point where the eraser is first positioned.
     * @param last The terminal point where the eraser is finally positioned.
     * @param width The width of the eraser.
     * @return Always null.
     */
    public List<VOStroke> erase(final VOPoint first, final VOPoint last, final float width)
    {
        // internal data shift
        eraserStart.x = first.x;
        eraserStart.y = first.y;
        eraserStart.pressure = first.pressure;

        eraserEnd.x = last.x;
        eraserEnd.y = last.y;
        eraserEnd.pressure = last.pressure;

        // The two radii can differ, so the eraser can narrow or widen along its move.
        startRadius = first.pressure * width;
        endRadius = last.pressure * width;

        // the eraser is composed of the rectangle described by the three above variables
        // testing against the eraser consists of
        // testing against the rectangle and two circles
        eraserLength = VOPoint.distance(first, last);
        // With no length the corners cannot be computed, since they divide by eraserLength, so the
        // eraser is just the circles.
        if (eraserLength <= 0)
        {
            eraserPolygon.clear();
        }
        else if (eraserLength > 0)
        {
            // Each corner is an endpoint offset perpendicular to the move by its radius. For first
            // (0,0), last (10,0) and both radii 2, the corners are (0,-2), (0,2), (10,2), (10,-2),
            // which walk the outline in order.
            eraserPolygon.clear();
            // current caching of the eraser's corners
            final VOPoint leftStart = new VOPoint(eraserStart.x
                    + (startRadius / eraserLength) * (eraserEnd.y - eraserStart.y), eraserStart.y
                    + (startRadius / eraserLength) * (eraserStart.x - eraserEnd.x), 1f);
            final VOPoint rightStart = new VOPoint(eraserStart.x
                    + (startRadius / eraserLength) * (eraserStart.y - eraserEnd.y), eraserStart.y
                    + (startRadius / eraserLength) * (eraserEnd.x - eraserStart.x), 1f);
            final VOPoint leftEnd = new VOPoint(eraserEnd.x + (endRadius / eraserLength) * (eraserStart.y - eraserEnd.y),
                    eraserEnd.y + (endRadius / eraserLength) * (eraserEnd.x - eraserStart.x), 1f);
            final VOPoint rightEnd = new VOPoint(eraserEnd.x + (endRadius / eraserLength) * (eraserEnd.y - eraserStart.y),
                    eraserEnd.y + (endRadius / eraserLength) * (eraserStart.x - eraserEnd.x), 1f);

            // the order is important for correct testing
            eraserPolygon.add(leftStart);
            eraserPolygon.add(rightStart);
            eraserPolygon.add(leftEnd);
            eraserPolygon.add(rightEnd);
        }

        final List<StrokeRecord> segmentList = segments;
        // rect1 ends up as the box around both circles and the polygon, used as a cheap filter
        // before exact tests.
        final RectF rect1 = boundsOf(eraserStart, startRadius);
        final RectF rect2 = boundsOf(eraserEnd, endRadius);
        final List<VOPoint> polygonList = eraserPolygon;
        final int corners = polygonList.size();
        RectF rect3;
        if (corners != 0)
        {
            // rect3 is taken from computeBounds over the path built from the corners.
            final Path path = new Path();
            final VOPoint initialCorner = polygonList.get(0);
            path.moveTo(initialCorner.x, initialCorner.y);
            for (int i = 1; i < corners; i++)
            {
                final VOPoint corner = polygonList.get(i);
                path.moveTo(corner.x, corner.y);
            }
            rect3 = new RectF();
            path.computeBounds(rect3, false);
        }
        else
        {
            // An empty RectF is ignored by RectF.union, so with no polygon only the circle boxes
            // count.
            rect3 = new RectF();
        }

        rect1.union(rect3);
        rect1.union(rect2);

        // The loop walks a copy because segmentList gains and loses records inside it; this also
        // keeps pieces made in this call from being tested again.
        final List<StrokeRecord> backupList = new ArrayList<StrokeRecord>(segmentList);
        for (int i = 0, end = backupList.size(); i < end; i++)
        {
            final StrokeRecord record = backupList.get(i);
            final ArrayList<VOPoint> segPoints = record.points;

            // Records whose bounds miss the eraser box are left untouched.
            if (RectF.intersects(record.getBounds(), rect1))
            {
                final int segCount = segPoints.size();

                // Any count other than one goes through the pair loop; an empty record would make
                // get(0) throw, so records need at least one point.
                if (segCount != 1)
                {
                    // modified records whether any pair met the eraser; only then is the record
                    // replaced. newPoints holds the current run of kept points, closed into a new
                    // record each time the eraser cuts it.
                    boolean modified = false;
                    final float strokeWidth = record.width;
                    final ArrayList<VOPoint> newPoints = new ArrayList<VOPoint>();
                    // multiple points in record
                    VOPoint previousPoint = segPoints.get(0);

                    // Walks consecutive point pairs; previousPoint is carried forward so each
                    // inner point is seen as the end of one pair and the start of the next.
                    for (int j = 1; j < segCount; j++)
                    {
                        VOPoint currentPoint = segPoints.get(j);

                        final float pivotX1 = previousPoint.x < currentPoint.x ? previousPoint.x : currentPoint.x;
                        final float pivotX2 = previousPoint.x > currentPoint.x ? previousPoint.x : currentPoint.x;
                        final float pivotY1 = previousPoint.y < currentPoint.y ? previousPoint.y : currentPoint.y;
                        final float pivotY2 = previousPoint.y > currentPoint.y ? previousPoint.y : currentPoint.y;

                        // Pair box grows by half the stroke width, e.g. points (2,3) and (6,1)
                        // with width 4 give the box (0,-1) to (8,5).
                        final float widthVector = strokeWidth * 0.5f;
                        final RectF pairBounds = new RectF(pivotX1 - widthVector, pivotY1 - widthVector, pivotX2 + widthVector,
                                        pivotY2 + widthVector);
                        if (RectF.intersects(rect1, pairBounds))
                        {
                            final ArrayList<VOPoint> newSetOfPoints = new ArrayList<VOPoint>();
                            // eraser is in between two points
                            boolean partialIntersection = false;
                            // Boundary points count as inside, since isInsideEraser uses <=.
                            final boolean firstIn = isInsideEraser(previousPoint);
                            final boolean secondIn = isInsideEraser(currentPoint);
                            final boolean completeIntersection = firstIn || secondIn;
                            // entire segment is within the eraser
                            if (firstIn && secondIn)
                            {
                                // Both ends are inside, so newSetOfPoints stays empty and the pair
                                // adds no points, which drops it from the output.
                                partialIntersection = true;
                            }
                            else
                            {
                                // test against rectangle
                                if (eraserPolygon.size() == 4)
                                {
                                    // These map to leftStart, rightStart, leftEnd and rightEnd, so
                                    // bl-br and tl-tr are the two long sides parallel to the move;
                                    // in the (0,0) to (10,0) example they lie on y=-2 and y=2.
                                    // Crossing points are appended to newSetOfPoints.
                                    final VOPoint bl = eraserPolygon.get(0);
                                    final VOPoint tl = eraserPolygon.get(1);
                                    final VOPoint tr = eraserPolygon.get(2);
                                    final VOPoint br = eraserPolygon.get(3);
                                    final boolean intersect1 = intersectSegments(previousPoint, currentPoint, bl, br, newSetOfPoints);
                                    final boolean intersect2 = intersectSegments(previousPoint, currentPoint, tl, tr, newSetOfPoints);
                                    // test with the top / bottom segments
                                    if (completeIntersection && (intersect1 || intersect2))
                                    {
                                        // One end inside plus a crossing of a long side means the
                                        // pair enters or leaves through the polygon.
                                        partialIntersection = true;
                                    }
                                    else if (!completeIntersection && intersect1 && intersect2)
                                    {
                                        // Neither end inside but both long sides crossed means the
                                        // pair passes straight through the polygon.
                                        partialIntersection = true;
                                    }
                                }

                                // Circle tests run whenever the polygon did not settle the pair,
                                // including when there is no polygon; they add to whatever the
                                // polygon test already collected.
                                if (!partialIntersection)
                                {
                                    // test against circles
                                    // from left
                                    final IntersectionResult resFirst = circleSegmentIntersection(previousPoint, currentPoint,
                                                    eraserStart, startRadius);
                                    final boolean firstIntersection = resFirst.intersects;
                                    final VOPoint in1First = resFirst.firstPoint;
                                    final VOPoint in2First = resFirst.secondPoint;

                                    // add the relevant points
                                    if (firstIntersection)
                                    {
                                        // Crossings inside the polygon lie within the capsule
                                        // rather than on its outline, so they are skipped.
                                        if (resFirst.firstPoint != null && !isPointInPolygon(in1First, eraserPolygon))
                                        {
                                            newSetOfPoints.add(in1First);
                                        }

                                        if (resFirst.secondPoint != null && !isPointInPolygon(in2First, eraserPolygon))
                                        {
                                            newSetOfPoints.add(in2First);
                                        }
                                    }

                                    // The end circle is only tested when start and end differ.
                                    if (eraserLength > 0)
                                    {
                                        // from right
                                        final IntersectionResult resSecond = circleSegmentIntersection(previousPoint,
                                                        currentPoint, eraserEnd, endRadius);
                                        final boolean secondIntersection = resSecond.intersects;
                                        final VOPoint in1Second = resSecond.firstPoint;
                                        final VOPoint in2Second = resSecond.secondPoint;
                                        // add the relevant points
                                        if (secondIntersection)
                                        {
                                            if (resSecond.firstPoint != null && !isPointInPolygon(in1Second, eraserPolygon))
                                            {
                                                newSetOfPoints.add(in1Second);
                                            }
                                            if (resSecond.secondPoint != null && !isPointInPolygon(in2Second, eraserPolygon))
                                            {
                                                newSetOfPoints.add(in2Second);
                                            }
                                        }
                                    }

                                    // The pair counts as cut only if some outline crossing was
                                    // found.
                                    partialIntersection = newSetOfPoints.size() > 0;
                                }
                            }

                            if (partialIntersection)
                            {
                                // Only one or two crossings change newPoints; other counts add
                                // nothing for this pair but still mark the record modified.
                                final int size = newSetOfPoints.size();

                                if (size != 0)
                                {
                                    if (size == 1)
                                    {
                                        // only one intersection
                                        // determine which segment is erased
                                        final VOPoint interPoint = newSetOfPoints.get(0);
                                        // interpolate
                                        final float dist1 = VOPoint.distance(previousPoint, interPoint);
                                        // Pressure is interpolated by distance: previous (0,0) at
                                        // 0.2, current (10,0) at 0.6 and crossing (4,0) give ratio
                                        // 0.4 and pressure 0.8*0.2 + 0.4*0.6 = 0.36.
                                        final float dist2 = VOPoint.distance(previousPoint, currentPoint);
                                        final float ratio = dist1 / dist2;
                                        interPoint.pressure = (1 - ratio) * previousPoint.pressure + ratio * currentPoint.pressure;
                                        // If the end point is erased, the kept piece runs from
                                        // previousPoint to the crossing and closes the run;
                                        // otherwise previousPoint is erased and the crossing
                                        // starts a new run.
                                        if (isInsideEraser(currentPoint))
                                        {
                                            newPoints.add(previousPoint);
                                            newPoints.add(interPoint);

                                            // stop segment here
                                            final StrokeRecord currentRecord = new StrokeRecord();
                                            currentRecord.color = record.color;
                                            currentRecord.width = record.width;
                                            currentRecord.points = new ArrayList<VOPoint>(newPoints);
                                            currentRecord.timestamp = record.timestamp;
                                            currentRecord.weight = record.weight;
                                            // The closed run becomes a record with a null stroke,
                                            // so buildOutputStrokes will emit it; points are
                                            // copied because newPoints is cleared and reused.
                                            segmentList.add(currentRecord);
                                            newPoints.clear();
                                        }
                                        else
                                        {
                                            newPoints.add(interPoint);
                                            newPoints.add(currentPoint);
                                        }
                                    }
                                    else if (size == 2)
                                    {
                                        // two intersections
                                        VOPoint interPoint1 = newSetOfPoints.get(0);
                                        VOPoint interPoint2 = newSetOfPoints.get(1);
                                        // stretch from P1 to intersection1
                                        float dist1 = VOPoint.distance(previousPoint, interPoint1);
                                        float dist2 = VOPoint.distance(previousPoint, interPoint2);

                                        // ordering first
                                        final boolean isNear1 = dist1 < dist2;
                                        if (!isNear1)
                                        {
                                            final VOPoint tempPoint = interPoint2;
                                            interPoint2 = interPoint1;
                                            interPoint1 = tempPoint;
                                            final float tempDist = dist2;
                                            dist2 = dist1;
                                            dist1 = tempDist;
                                        }

                                        final float dist3 = VOPoint.distance(previousPoint, currentPoint);
                                        final float ratio1 = dist1 / dist3;
                                        // Same distance ratio as in the one-crossing case,
                                        // computed for each crossing; this replaces the fixed
                                        // pressure the intersection helpers give.
                                        interPoint1.pressure = (1 - ratio1) * previousPoint.pressure + ratio1 * currentPoint.pressure;

                                        final float ratio2 = dist2 / dist3;
                                        interPoint2.pressure = (1 - ratio2) * previousPoint.pressure + ratio2 * currentPoint.pressure;

                                        // The kept piece before the eraser closes the current run;
                                        // the piece after it starts the next one.
                                        newPoints.add(previousPoint);
                                        newPoints.add(interPoint1);
                                        // stop segment here
                                        final StrokeRecord leftRecord = new StrokeRecord();
                                        leftRecord.color = record.color;
                                        leftRecord.width = record.width;
                                        leftRecord.points = new ArrayList<VOPoint>(newPoints);
                                        leftRecord.timestamp = record.timestamp;
                                        leftRecord.weight = record.weight;
                                        segmentList.add(leftRecord);
                                        // New Segment! clear newPoints
                                        newPoints.clear();
                                        newPoints.add(interPoint2);
                                        newPoints.add(currentPoint);
                                    }
                                }

                                modified = true;
                            }
                            else
                            {
                                // no intersection
                                // avoid adding the same point twice
                                if (!newPoints.contains(previousPoint))
                                {
                                    // previousPoint was usually added as the previous pair's
                                    // currentPoint, so the check keeps it from repeating.
                                    newPoints.add(previousPoint);
                                }

                                newPoints.add(currentPoint);
                            }
                        }
                        else
                        {
                            // The pair's box misses the eraser, so both points are kept; the last
                            // saved point is compared by reference to avoid repeating
                            // previousPoint.
                            final int pivotSize = newPoints.size();
                            if (pivotSize > 0)
                            {
                                final VOPoint savedPoint = newPoints.get(pivotSize - 1);
                                if (savedPoint != previousPoint)
                                {
                                    newPoints.add(previousPoint);
                                }
                            }
                            else
                            {
                                // little cheat to add first point
                                newPoints.add(previousPoint);
                            }

                            newPoints.add(currentPoint);
                        }

                        previousPoint = currentPoint;
                    }

                    if (modified)
                    {
                        // The still-open run after the last pair becomes the final piece.
                        if (newPoints.size() > 0)
                        {
                            // create last segment
                            final StrokeRecord recordPointsRemaining = new StrokeRecord();
                            recordPointsRemaining.color = record.color;
                            recordPointsRemaining.width = record.width;
                            recordPointsRemaining.points = new ArrayList<VOPoint>(newPoints);
                            recordPointsRemaining.timestamp = record.timestamp;
                            recordPointsRemaining.weight = record.weight;

                            segmentList.add(recordPointsRemaining);
                        }
                    }

                    if (modified)
                    {
                        // Pieces from earlier erase calls have no stroke, so they are replaced
                        // silently without being listed.
                        if (record.stroke != null)
                        {
                            erasedStrokes.add(record.stroke);
                        }

                        segmentList.remove(record);
                    }

                    // For an unmodified record the collected run is discarded and the record stays
                    // as it was.
                    newPoints.clear();
                }
                else if (isInsideEraser(segPoints.get(0)))
                {
                    // A single-point record has no pairs, so it is removed whole when its point is
                    // inside the eraser.
                    if (record.stroke != null)
                    {
                        erasedStrokes.add(record.stroke);
                    }
                    segmentList.remove(record);
                }

            }
        }
        backupList.clear();
        // Results are read through buildOutputStrokes and getErasedStrokes.
        return null;
    }


    /**
     * Build the output of new strokes generated. All the strokes without the member variable stroke set.
     * @return A list of new strokes created during the erasing process.
     */
    public List<VOStroke> buildOutputStrokes()
    {
        // Only records with a null stroke are pieces made by erase; loaded originals still in
        // segments are skipped.
        for (int i = 0, end = segments.size(); i < end; i++)
        {
            final StrokeRecord record = segments.get(i);

            // new strokes' won't have a record.stroke
            if (record.stroke == null)
            {
                // The record's own list is modified and handed to the new stroke, not copied.
                final List<VOPoint> points = record.points;
                final int color = record.color;
                final float width = record.width;
                if (points.size() == 2)
                {
                    // trick to make a nice point out of a line segment
                    points.add(points.get(1));
                    // A two-point piece gets its last point repeated, making three points; pieces
                    // with fewer than two points are dropped.
                    outputStrokes.add(new VOStroke(points, width, color));
                }
                else if (points.size() > 1)
                {
                    outputStrokes.add(new VOStroke(points, width, color));
                }
            }
        }

        return outputStrokes;
    }


    /**
     * Accessor to the list of erased strokes.
     * Use it carefully if you have strokes modifying the source StrokeStore.
     * @return The list of VOStroke marked as erased.
     */
    public List<VOStroke> getErasedStrokes()
    {
        return erasedStrokes;
    }


    /**
     * Resets all parameters.
     */
    public void clear()
    {
        // Eraser geometry is not reset here because each erase call recomputes it.
        segments.clear();
        erasedStrokes.clear();
        outputStrokes.clear();
    }


    private static RectF boundsOf(final VOPoint point, final float radius)
    {
        // Square box around a circle, e.g. center (5,5) radius 2 gives (3,3) to (7,7).
        return new RectF(point.x - radius, point.y - radius, point.x + radius, point.y + radius);
    }


    // test circles first
    private boolean isInsideEraser(VOPoint point)
    {
        // Circles are checked before the polygon, so the polygon test only runs for points outside
        // both circles.
        if (VOPoint.distance(point, eraserStart) <= startRadius)
        {
            return true;
        }

        if (VOPoint.distance(point, eraserEnd) <= endRadius)
        {
            return true;
        }
        return isPointInPolygon(point, eraserPolygon);
    }


    private static boolean isPointInPolygon(VOPoint point, List<VOPoint> polygon)
    {
        // Ray casting toward +x: each edge that the horizontal line through the point crosses to
        // the right flips contains, so an odd count means inside.
        boolean contains = false;
        float x = point.x;
        float y = point.y;
        int npol = polygon.size();
        if (npol == 0)
        {
            return false;
        }

        int i, j;
        for (i = 0, j = npol - 1; i < npol; j = i++)
        {
            final VOPoint vi = polygon.get(i);
            final VOPoint vj = polygon.get(j);
            float viy = vi.y;
            float vjy = vj.y;
            float mmin = viy < vjy ? viy : vjy;
            float mmax = viy > vjy ? viy : vjy;
            // The half-open range (min, max] keeps a ray through a shared vertex from being
            // counted for both edges.
            if (y > mmin && y <= mmax)
            {
                if (x <= Math.max(vi.x, vj.x))
                {
                    // Horizontal edges are skipped, which also avoids dividing by zero below. For
                    // (5,0) in the example polygon, only the edge at x=10 flips contains, giving
                    // true.
                    if (vi.y == vj.y)
                    {
                        continue;
                    }
                    float xints = (y - vj.y) * (vi.x - vj.x) / (vi.y - vj.y) + vj.x;
                    if (vi.x == vj.x || x <= xints)
                    {
                        contains = !contains;
                    }
                }
            }
        }
        return contains;
    }


    // determine if two segments, most likely sides of a rectangle, intersects
    private static boolean intersectSegments(final VOPoint segment1P1, final VOPoint segment1P2, final VOPoint segment2P1,
            final VOPoint segment2P2, final List<VOPoint> pointsCollection)
    {
        // s is the position along the first segment and t along the second, both from Cramer's
        // rule. For (5,-5)-(5,5) against (0,-2)-(10,-2): det=-30, detseg=-50, detdif=-100, so
        // s=0.3, t=0.5 and the point is (5,-2).
        final float det = (segment2P2.x - segment2P1.x) * (segment1P1.y - segment2P1.y)
                        - (segment2P2.y - segment2P1.y) * (segment1P1.x - segment2P1.x);
        final float detseg = (segment1P2.x - segment1P1.x) * (segment1P1.y - segment2P1.y)
                        - (segment1P2.y - segment1P1.y) * (segment1P1.x - segment2P1.x);
        final float detdif = (segment2P2.y - segment2P1.y) * (segment1P2.x - segment1P1.x)
                        - (segment2P2.x - segment2P1.x) * (segment1P2.y - segment1P1.y);
        if (detdif != 0)
        {
            final float s = det / detdif;
            final float t = detseg / detdif;
            if (0 <= s && s <= 1 && 0 <= t && t <= 1)
            {
                final float intersectionPointX = segment1P1.x + s * (segment1P2.x - segment1P1.x);
                final float intersectionPointY = segment1P1.y + s * (segment1P2.y - segment1P1.y);
                // Pressure 1 is a placeholder; erase overwrites it by interpolation when it keeps
                // the point.
                final VOPoint interPoint = new VOPoint(intersectionPointX, intersectionPointY, 1);
                pointsCollection.add(interPoint);

                return true;
            }
            else
            {
                return false;
            }
        }
        else if (det == 0 || detseg == 0)
        {
            // parallel segments count as intersecting when they are collinear
            return true;
        }

        // Parallel, non-collinear segments do not meet.
        return false;
    }


    // determine if an intersection exists with two points and their intersections
    private static IntersectionResult circleSegmentIntersection(VOPoint startPoint, VOPoint endPoint,
                    VOPoint center, float radius)
    {
        // The line is P0 + u(P1 - P0); a u² + b u + cc = 0 solves for where it is at radius from
        // center, with cc equal to |P0 - center|² minus radius².
        final IntersectionResult result = new IntersectionResult();
        result.disjoint = false;
        result.tangent = false;
        result.intersects = false;

        final float a = (endPoint.x - startPoint.x) * (endPoint.x - startPoint.x) + (endPoint.y - startPoint.y)
                        * (endPoint.y - startPoint.y);
        final float b = 2
                        * ((endPoint.x - startPoint.x) * (startPoint.x - center.x) + (endPoint.y - startPoint.y)
                                        * (startPoint.y - center.y));
        final float cc = center.x * center.x + center.y * center.y + startPoint.x * startPoint.x + startPoint.y
                        * startPoint.y - 2 * (center.x * startPoint.x + center.y * startPoint.y) - radius * radius;
        final float deter = b * b - 4 * a * cc;

        // A zero or negative discriminant, including a zero-length segment where a and b are both
        // 0, leaves intersects false.
        if (deter <= 0)
        {
            // Outside
            result.disjoint = false;
        }
        else
        {
            float e = (float) Math.sqrt(deter);
            // For (0,0)-(10,0), center (5,0), radius 2: a=100, b=-100, cc=21, deter=1600, so
            // u1=0.7 and u2=0.3, giving (7,0) and (3,0).
            float u1 = (-b + e) / (2 * a);
            float u2 = (-b - e) / (2 * a);
            if ((u1 < 0 || u1 > 1) && (u2 < 0 || u2 > 1))
            {
                // Both roots on the same side means the circle lies off the segment's span; roots
                // on opposite sides mean the whole segment lies inside the circle, which is
                // recorded in disjoint with intersects left false.
                if ((u1 < 0 && u2 < 0) || (u1 > 1 && u2 > 1))
                {
                    // Outside
                    result.disjoint = false;
                }
                else
                {
                    // Inside
                    result.disjoint = true;
                }
            }
            else
            {
                // The smaller root u2 is the entry point and u1 the exit; only roots within the
                // segment produce a point, so one of the two can stay null.
                if (0 <= u2 && u2 <= 1)
                {
                    result.firstPoint = interpolate(startPoint, endPoint, u2);
                }

                if (0 <= u1 && u1 <= 1)
                {
                    result.secondPoint = interpolate(startPoint, endPoint, u1);
                }

                // Entered and Exited
                result.intersects = true;
                if (result.firstPoint != null && result.firstPoint != null && result.firstPoint == result.secondPoint)
                {
                    result.tangent = true;
                }
            }
        }
        return result;
    }


    private static VOPoint interpolate(final VOPoint point1, final VOPoint point2, final float amount)
    {
        // Linear blend of position and pressure: amount 0 gives point1's values and 1 gives
        // point2's.
        final float x = point1.x * (1 - amount) + point2.x * amount;
        final float y = point1.y * (1 - amount) + point2.y * amount;
        final float pressure = point1.pressure * (1 - amount) + point2.pressure * amount;

        return new VOPoint(x, y, pressure);
    }

}
