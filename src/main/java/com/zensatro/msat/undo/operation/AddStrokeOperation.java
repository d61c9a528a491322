package com.zensatro.msat.undo.operation;

import com.zensatro.msat.undo.StrokeStore;
import com.zensatro.msat.common.VOAbstractStroke;

/**
 * Adds a stroke to the store.
 */
public final class AddStrokeOperation implements Operation
{

    private final StrokeStore store;
    private final VOAbstractStroke stroke;
    
    
    /**
     * Constructor.
     * @param store A stroke store.
     * @param stroke A stroke to add into the stroke store.
     */
    public AddStrokeOperation(final StrokeStore store, final VOAbstractStroke stroke)
    {
        this.store = store;
        this.stroke = stroke;
    }
    
    
    @Override
    public final void apply()
    {
        store.addStroke(stroke);
    }


    @Override
    public final void revert()
    {
        store.removeStroke(stroke);
    }

}
