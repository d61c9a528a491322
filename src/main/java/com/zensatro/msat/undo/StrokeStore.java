package com.zensatro.msat.undo;

import com.zensatro.msat.common.VOAbstractStroke;
import com.zensatro.msat.common.VOStroke;
import com.zensatro.msat.common.VOWord;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class supporting a group of strokes.
 * It also supports recognized word info.
 */
public final class StrokeStore
{

    private final List<VOStroke> strokes;
    private StrokeListener listener;
    private final List<VOWord> words;


    /**
     * Default constructor.
     */
    public StrokeStore()
    {
        strokes = new ArrayList<VOStroke>();
        words = new ArrayList<VOWord>();
    }


    /**
     * Accessor to the underlying stroke list.
     * @return The stroke list.
     */
    public List<VOStroke> getStrokes()
    {
        return strokes;
    }


    /**
     * Sets the {@link StrokeListener} of this instance.
     * Use this method to handle callbacks triggered by the changes performed 
     * to this StrokeStore.
     * @param newListener The listener.
     */
    public void setListener(final StrokeListener newListener)
    {
        this.listener = newListener;
    }


    /**
     * Clears all recognition data, and notify the StrokeListener if any.
     */
    public void clear()
    {
        final int size = strokes.size();
        for (int i = 0; i < size; i++)
        {
            removeStroke(strokes.get(0));
        }

        words.clear();
    }


    /**
     * Adds a stroke to the stroke list and notifies the {@link StrokeListener} on success.
     * @param strokeParam The stroke to add.
     */
    public void addStroke(VOAbstractStroke strokeParam)
    {
        // ordered insertion, strokes are returned according to weight by
        // getStrokes()
        final int size = strokes.size();
        final float strokeWeight = strokeParam.getWeight();
        int i = 0;
        while ((i < size) && !(strokes.get(i).getWeight() > strokeWeight))
        {
            ++i;
        }

        strokes.add(i, (VOStroke) strokeParam);

        if (listener != null)
        {
            listener.onStrokeAdded(strokeParam);
        }
    }


    /**
     * Removes the specified stroke from this {@link StrokeStore} and notifies the {@link StrokeListener}
     * on success.
     * @param strokeParam The stroke to remove.
     */
    public void removeStroke(VOAbstractStroke strokeParam)
    {
        strokes.remove(strokeParam);

        if (listener != null)
        {
            listener.onStrokeRemoved(strokeParam);
        }	
    }


    /**
     * Returns all valid strokes stored in this {@link StrokeStore} instance.
     * @return A list of strokes.
     */
    public List<VOStroke> getValidStrokes()
    {
        final List<VOStroke> validStrokes = new ArrayList<VOStroke>();
        final int size = strokes.size();
        for (int i = 0; i < size; ++i)
        {
            final VOStroke stroke = strokes.get(i);
            if (stroke.isFinished())
            {
                validStrokes.add(stroke);
            }
        }
        return validStrokes;
    }

}
