package com.zensatro.msat.undo.operation;

import com.zensatro.msat.undo.StrokeStore;
import com.zensatro.msat.common.VOAbstractStroke;

import java.util.List;

/**
 * Operation that adds some strokes to a stroke store and removes others from it.
 */
public final class ReplaceStrokesOperation extends CompositeOperation
{

    /**
     * Constructor.
     * @param strokesToAdd A list of stroke to add.
     * @param strokesToRemove A list of stroke to remove.
     * @param store A stroke store.
     */
    public ReplaceStrokesOperation(final List<? extends VOAbstractStroke> strokesToAdd,
            final List<? extends VOAbstractStroke> strokesToRemove, final StrokeStore store)
    {
        for (int i = 0, end = strokesToAdd.size(); i < end; i++)
        {
            add(new AddStrokeOperation(store, strokesToAdd.get(i)));
        }

        for (int i = 0, end = strokesToRemove.size(); i < end; i++)
        {
            add(new RemoveStrokeOperation(store, strokesToRemove.get(i)));
        }
    }

}
