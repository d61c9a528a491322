package com.zensatro.msat.undo.operation;

import com.zensatro.msat.undo.StrokeStore;
import com.zensatro.msat.common.VOAbstractStroke;

import java.util.List;

/**
 * Operation that remove strokes from a stroke store.
 */
public final class RemoveStrokesOperation extends CompositeOperation
{
    
    /**
     * Constructor.
     * @param strokes A list of stroke to remove.
     * @param store A stroke store.
     */
    public RemoveStrokesOperation(final List<? extends VOAbstractStroke> strokes, final StrokeStore store)
    {
        for (int i = 0, end = strokes.size(); i < end; i++)
        {
            add(new RemoveStrokeOperation(store, strokes.get(i)));
        }
    }

}
