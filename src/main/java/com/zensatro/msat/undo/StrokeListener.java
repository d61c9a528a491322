package com.zensatro.msat.undo;

import com.zensatro.msat.common.VOAbstractStroke;

/**
 * The {@link StrokeStore} interface listener.
 */
public interface StrokeListener
{

    /**
     * Notifies that a new {@link VOAbstractStroke} has been added to the {@link StrokeStore}.
     * @param stroke The new stroke.
     * @return A stroke store.
     */
    StrokeStore onStrokeAdded(VOAbstractStroke stroke);


    /**
     * Notifies that a new {@link VOAbstractStroke} has been removed from the {@link StrokeStore}.
     * @param stroke The removed stroke.
     * @return A stroke store.
     */
    StrokeStore onStrokeRemoved(VOAbstractStroke stroke);

}
