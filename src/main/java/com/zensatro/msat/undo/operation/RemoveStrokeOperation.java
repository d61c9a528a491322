package com.zensatro.msat.undo.operation;

import com.zensatro.msat.undo.StrokeStore;
import com.zensatro.msat.common.VOAbstractStroke;

/**
 * Removes a stroke from a given store.
 */
public final class RemoveStrokeOperation implements Operation
{

    private final StrokeStore store;
    private final VOAbstractStroke stroke;
    
    
    /**
     * Constructor. 
     * @param store A stroke store.
     * @param stroke A stroke to remove.
     */
    public RemoveStrokeOperation(final StrokeStore store, final VOAbstractStroke stroke)
    {
        this.store = store;
        this.stroke = stroke;
    }
    
    
    @Override
    public final void apply()
    {
        store.removeStroke(stroke);
    }


    @Override
    public final void revert()
    {
        store.addStroke(stroke);
    }

}
