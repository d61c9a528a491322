/*
 * Holds every selectable text element of one page and tracks a selection between an anchor and a
 * focus position. The constructor filters the page's text spans, groups them by angle and clusters
 * each group into block elements. Touches are mapped back through the inverse of matrix into page
 * space before positionAt turns them into positions. Selection output (shape, text,
 * quadrilaterals) orders anchor and focus, reads the range through the inherited BaseRegion
 * methods, then maps the geometry forward through matrix. Searches compile a regex, collect
 * matches from the elements and rebuild each match with transformed quadrilaterals.
 */
package com.solvalio.android.pdf.text;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.Shape;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.TextPositionWithContext;
import com.solvalio.android.pdf.TextSelection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * PDF implementation of the TextSelection interface, containing the data
 * corresponding to the selected content of the page.
 */
public class PdfTextSelection extends BaseRegion implements TextSelection {
    /** total list of elements on the page that can be selected */
    private List<Element> elements = new ArrayList<Element>();

    /**
     * Maps page coordinates to output coordinates; it is applied to selection shapes,
     * quadrilaterals and search results. When null, results stay in page space.
     */
    private Matrix matrix;
    /**
     * Inverse of matrix, used to bring touch points into page space. It is null when no matrix is
     * set or the matrix can't be inverted.
     */
    private Matrix inverseMatrix;
    private int pageIndex;
    /** bounds of all elements, computed on first request */
    private Bounds cachedBounds;


    /**
     * computes and returns the bounding box of just this element
     */
    @Override
    public Bounds getExtent() {
        // Same box as getBounds: the union of all element bounds.
        return getBounds();
    }

    /** position of the initial selection */
    private Index anchorPos;
    /** end of the selection, may be before or after the anchor */
    private Index focusPos;


    public PdfTextSelection(List<TextSpan> glyphs_orig,
                            int pageIndex_) {
        pageIndex = pageIndex_;
        // The builder fills this object's elements list directly, so elements are ready once the
        // constructor returns.
        new ElementBuilder(glyphs_orig).build();
    }

    /**
     * a rough estimate of the median of the values collected from the elements
     */
    private float medianValue() {
        // Sorts the values and takes the element at size/2, which for an even count is the upper
        // middle. For example, four values give index 2, the third smallest. An empty list gives
        // 0.
        List<Float> ys = new ArrayList<Float>();
        collectValues(ys);
        Collections.sort(ys);
        if (ys.isEmpty())
            return 0;
        else
            return ys.get(ys.size() / 2);
    }

    private void transformQuad(Matrix matrix, PointF[] quad) {
        // Changes the quad's PointF objects in place, one point at a time.
        for (PointF p : quad) {
            float[] coords = new float[] {p.x, p.y};
            matrix.mapPoints(coords);
            p.set(coords[0], coords[1]);
        }
    }

    /**
     * Changes and returns the same PointF passed in. Without an inverse matrix the point is
     * returned unchanged.
     */
    private PointF toPageSpace(PointF p) {
        if (inverseMatrix != null) {
            float[] coords = new float[] {p.x, p.y};
            inverseMatrix.mapPoints(coords);
            p.set(coords[0], coords[1]);
        }
        return p;
    }

    private interface Builder {
        void build();
    }

    private class ElementBuilder implements Builder {
        List<TextSpan> glyphs;

        ElementBuilder(List<TextSpan> glyphs1) {
            glyphs = glyphs1;
        }

        @Override
        public void build() {
            // Spans that are not visible, or that report isEmpty2, are dropped before grouping.
            List<TextSpan> filtered = new ArrayList<TextSpan>();
            for (TextSpan c : glyphs) {
                if (c.hasText())
                    filtered.add(c);
            }
            // group the text by angle
            List<List<TextSpan>> by_angle = BlockClusterer.groupByAngle(filtered);
            // order by size, largest group first
            Collections.sort(by_angle, new Comparator<List<TextSpan>>() {
                @Override
                public int compare(List<TextSpan> o1, List<TextSpan> o2) {
                    // Descending by size, so the largest same-angle group is clustered first and
                    // its blocks come first in elements, which sets the child indexes used by
                    // positions.
                    return o1.size() > o2.size() ? -1 :
                            (o1.size() == o2.size() ? 0 : 1);
                }
            });
            BlockClusterer clusterer = new BlockClusterer();
            // build blocks within each group
            for (List<TextSpan> glyphs : by_angle) {
                List<Cell> cells = new ArrayList<Cell>();
                for (TextSpan c : glyphs) {
                    cells.add(new Cell(c));
                }
                // Blocks are appended group after group. Their order in elements then sets both
                // the order of the text output and how positions compare.
                elements.addAll(clusterer.cluster(cells));
            }
        }
    }

    private class Worker extends Thread {
    }

    public void selectAt(PointF touch) {
        // Note that this overwrites the caller's PointF with page coordinates.
        touch = toPageSpace(touch);
        focusPos = positionAt(touch.x, touch.y);
        if (focusPos != null) {
            // Anchor and focus start equal, with a separate copy, so later updates to focus never
            // change the anchor.
            anchorPos = focusPos.copy();
        }
    }

    public void extendSelection(PointF touch) {
        touch = toPageSpace(touch);
        // Extending does nothing until selectAt has set an anchor. A touch that hits no element
        // leaves the focus as it was.
        if (anchorPos == null)
            return;
        Index pos = positionAt(touch.x, touch.y);
        if (pos == null)
            return;
        // a focus at or after the anchor takes in the letter under it
        if (!pos.isBefore(anchorPos))
            takeLetter(pos);
        focusPos = pos;
    }

    /** Moves the position past the letter it is at. */
    private static void takeLetter(Index pos) {
        while (pos instanceof NodePosition && ((NodePosition) pos).inner != null)
            pos = ((NodePosition) pos).inner;
        if (!(pos instanceof NodePosition))
            pos.offset++;
    }

    public void clearSelection() {
        // Removes the selection; the elements stay, to select or search again.
        anchorPos = null;
        focusPos = null;
    }

    @Override
    public List<? extends Element> getElements() {
        return elements;
    }

    @Override
    public Bounds getBounds() {
        // Computed once, the first time elements exist, then reused.
        if (cachedBounds == null && !elements.isEmpty()) {
            Iterator<Element> it = elements.iterator();
            cachedBounds = it.next().getBounds().clone();
            while (it.hasNext()) {
                Element el = (BaseRegion) it.next();
                cachedBounds.expandTo(el.getBounds());
            }
        }
        return cachedBounds;
    }

    @Override
    public Shape getSelectionShape() {
        Path p = new Path();
        if (anchorPos != null && focusPos != null) {
            Index start, end;
            // Anchor and focus may be in either order; the earlier one becomes start, because the
            // range methods walk forward from start to end.
            if (anchorPos.isBefore(focusPos)) {
                start = anchorPos;
                end = focusPos;
            } else {
                start = focusPos;
                end = anchorPos;
            }
            appendPath(p, start, end);
            if (matrix != null) {
                p.transform(matrix);
            }
            RectF bounds = new RectF();
            p.computeBounds(bounds, false);
            // The PathShape's standard size is set to the path's bounds, and resize with the same
            // size keeps the drawing at a 1:1 scale.
            PathShape pathShape = new PathShape(p, bounds.width(), bounds.height());
            pathShape.resize(bounds.width(), bounds.height());
            return pathShape;
        }
        // With no selection an empty path is returned, sized 0 by 0.
        return new PathShape(p, 0, 0);
    }

    public String toText() {
        StringBuffer to = new StringBuffer();
        // The whole page in element order, with separators, whatever the selection is.
        appendTo(to);
        return to.toString();
    }

    public Spanned toSpanned() {
        SpannableStringBuilder to = new SpannableStringBuilder();
        // The line height passed to the spans is 1.5 times the median of the collected values.
        appendSpans(to, medianValue() * 1.5f);
        return to;
    }

    @Override
    public String getText() {
        StringBuffer selected_text = new StringBuffer();
        if (anchorPos != null && focusPos != null) {
            Index start, end;
            if (anchorPos.isBefore(focusPos)) {
                start = anchorPos;
                end = focusPos;
            } else {
                start = focusPos;
                end = anchorPos;
            }
            // Appends only the text between the ordered anchor and focus positions, with
            // separators between elements.
            appendRange(selected_text, start, end);
        }
        return selected_text.toString();
    }

    @Override
    public Vector<PointF[]> getQuadrilaterals() {
        Vector<PointF[]> quads = new Vector<PointF[]>();
        if (anchorPos != null && focusPos != null) {
            Index start, end;
            if (anchorPos.isBefore(focusPos)) {
                start = anchorPos;
                end = focusPos;
            } else {
                start = focusPos;
                end = anchorPos;
            }
            collectPoints(quads, start, end);
            if (matrix != null) {
                for (PointF[] quad : quads) {
                    // The quadrilaterals come out in page space and are changed in place into
                    // output coordinates.
                    transformQuad(matrix, quad);
                }
            }
        }
        return quads;
    }

    public void setMatrix(Matrix matrix1) {
        matrix = matrix1;
        inverseMatrix = matrix == null ? null : new Matrix();
        // If invert fails, the inverse is dropped, and touches are then used without mapping.
        if (matrix != null && !matrix.invert(inverseMatrix)) {
            inverseMatrix = null;
        }
    }

    public Vector<TextPositionWithContext> findWithContext(String text, int pageIndex,
                                                           boolean matchCase, boolean matchWholeWord) {
        Pattern pattern = buildPattern(text, matchCase, matchWholeWord);
        Vector<TextPositionWithContext> locs = new Vector<TextPositionWithContext>();
        findTextWithContext(locs, pattern, pageIndex);
        if (matrix == null)
            return locs;
        ListIterator<TextPositionWithContext> it = locs.listIterator();
        while (it.hasNext()) {
            TextPositionWithContext pos = it.next();
            PointF[] quad = pos.getQuadrilateral();
            for (PointF p : quad) {
                float[] coords = new float[] {p.x, p.y};
                matrix.mapPoints(coords);
                p.set(coords[0], coords[1]);
            }
            // Rotation is the angle from quad[2] to quad[3], measured after transforming, so it is
            // the text direction in output space.
            float rot = (float)Math.atan2(quad[3].y - quad[2].y, quad[3].x - quad[2].x);
            Shape pathShape = TextContent.quadShape(quad[0], quad[1], quad[2], quad[3]);
            it.set(new TextPositionWithContext(pageIndex, pos.m_BeforeText, pos.getText(),
                    pos.m_AfterText, pathShape, quad, rot));
        }
        return locs;
    }

    public Vector<TextPosition> findText(String text) {
        // The text argument is a set of excluded characters, so each match is a maximal run of
        // characters not in that set.
        Pattern pattern = buildExcludePattern(text);
        return findByPattern(pattern);
    }

    public Vector<TextPosition> findTextOptions(String text, boolean matchCase, boolean matchWholeWord) {
        Pattern pattern = buildPattern(text, matchCase, matchWholeWord);
        return findByPattern(pattern);
    }

    private Vector<TextPosition> findByPattern(Pattern pattern) {
        Vector<TextPosition> locs = new Vector<TextPosition>();
        findText(locs, pattern);
        if (matrix == null)
            return locs;
        ListIterator<TextPosition> it = locs.listIterator();
        while (it.hasNext()) {
            TextPosition pos = it.next();
            PointF[] quad = pos.getQuadrilateral();
            for (PointF p : quad) {
                float[] coords = new float[] {p.x, p.y};
                matrix.mapPoints(coords);
                p.set(coords[0], coords[1]);
            }
            // Rebuilds every match with its transformed quad, outline shape and rotation, and tags
            // it with this page's index.
            float rot = (float)Math.atan2(quad[3].y - quad[2].y, quad[3].x - quad[2].x);
            Shape pathShape = TextContent.quadShape(quad[0], quad[1], quad[2], quad[3]);
            it.set(new TextPosition(pos.getText(), pathShape, quad, rot, pageIndex));
        }
        return locs;
    }

    private Pattern buildPattern(String text, boolean matchCase, boolean matchWholeWord) {
        if (text != null) {
            // escape all special characters
            text = Pattern.quote(text);

            // let curly quotes in the text match either straight or curly quotes
            text = text.replaceAll("[\u201C\u201D]", "\\\\E[\"\u201C\u201D]\\\\Q");
            text = text.replaceAll("[\u2018\u2019]", "\\\\E['\u2018\u2019]\\\\Q");
        }

        //If we need to match whole word, wrap the text in \b. \b matches a word boundary.
        if (matchWholeWord)
            text = "\\b" + text + "\\b";

        //If we need to match case, build the pattern with it. Otherwise, be case insensitive.
        if (!matchCase)
            return Pattern.compile(text, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        else
            return Pattern.compile(text);
    }

    /**
     * builds a pattern that matches runs of characters not contained in the given text.
     */
    private Pattern buildExcludePattern(String text) {
        // Builds one negated character class followed by +. For example, the text " ,." gives [^
        // ,.]+.
        StringBuffer pat_str = new StringBuffer("[^");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String escaped;
            // Only backslash, brackets, hyphen and ampersand are escaped, because these have a
            // special meaning inside a Java character class; & is special because && means
            // intersection.
            if (c == '\\')
                escaped = "\\\\";
            else if (c == '[')
                escaped = "\\[";
            else if (c == ']')
                escaped = "\\]";
            else if (c == '-')
                escaped = "\\-";
            else if (c == '&')
                escaped = "\\&";
            else {
                pat_str.append(c);
                continue;
            }
            pat_str.append(escaped);
        }
        pat_str.append("]+");
        return Pattern.compile(pat_str.toString());
    }

}
