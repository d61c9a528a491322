package com.zensatro.msat.undo.operation;

import com.zensatro.msat.undo.StrokeStore;
import com.zensatro.msat.common.VOAbstractStroke;

import java.util.List;

/**
 * Operation that adds strokes to a stroke store.
 */
public final class AddStrokesOperation extends CompositeOperation
{

    /**
     * Constructor.
     * @param strokes A list of stroke to add.
     * @param store A stroke store.
     */
    public AddStrokesOperation(final List<? extends VOAbstractStroke> strokes, final StrokeStore store)
    {
        for (int i = 0, end=strokes.size(); i < end; i++)
        {
            add(new AddStrokeOperation(store, strokes.get(i)));
        }
    }

}
