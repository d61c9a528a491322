/*
 * Holds the result of a rectangle selection: the selected text joined line by line, one
 * quadrilateral per found position, and a drawable shape built from the outlines of the lines
 * those positions lie on. The constructor computes all three once, and the getters return the
 * stored values.
 */
package com.solvalio.android.pdf.text;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.Shape;

import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.TextSelection;

import java.util.Vector;

public class TextSelectionImpl implements TextSelection {
    private String text;
    private PathShape selectionShape;
    private Vector<PointF[]> quadrilaterals;

    /** The positions found and the text lines they lie on, whose outlines make the shape. */
    public TextSelectionImpl( Vector<TextPosition> textPositions, Vector lines) {
        // Quadrilaterals keep the order of textPositions, so entry i belongs to the i-th line of
        // the joined text.
        quadrilaterals = collectQuadrilaterals( textPositions );
        text = joinText( textPositions );
        selectionShape = buildShape( lines );
    }

    private PathShape buildShape( Vector path ) {
        // combine the paths of all text items
        Path shape = new Path();
        for( int i = 0; i < path.size(); i++ )
            shape.addPath( ( (TextContent) path.get(i) ).toPath() );
        RectF bound = new RectF();
        // The bounds give the PathShape its standard width and height; with no lines the path is
        // empty and both come out zero.
        shape.computeBounds( bound, false );
        // create a shape sized to the bounds
        return new PathShape( shape,
                bound.width(), bound.height() );
    }

    private String joinText( Vector<TextPosition> textPositions ) {
        StringBuffer textBuffer = new StringBuffer();
        // Example: positions "ab" and "cd" give "ab\ncd"; an empty vector gives empty text.
        for( int i = 0; i < textPositions.size(); i++ ) {
            // separate lines by a newline
            if( i > 0 )
                textBuffer.append( '\n' );
            TextPosition text = textPositions.get(i);
            textBuffer.append( text.getText() );
        }
        return textBuffer.toString();
    }

    private Vector<PointF[]> collectQuadrilaterals( Vector<TextPosition> textPositions ) {
        Vector<PointF[]> quadrilaterals = new Vector<PointF[]>();
        for( TextPosition text: textPositions )
                quadrilaterals.add( text.getQuadrilateral() );
        return quadrilaterals;
    }

    @Override
    public Vector<PointF[]> getQuadrilaterals() {
        // Returns the stored vector itself, so changes made by a caller show in later calls.
        return quadrilaterals;
    }

    @Override
    public Shape getSelectionShape() {
        return selectionShape;
    }

    @Override
    public String getText() {
        return text;
    }

}
