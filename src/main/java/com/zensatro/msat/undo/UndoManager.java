package com.zensatro.msat.undo;

import com.zensatro.msat.undo.operation.AddStrokeOperation;
import com.zensatro.msat.undo.operation.AddStrokesOperation;
import com.zensatro.msat.undo.operation.Operation;
import com.zensatro.msat.undo.operation.RemoveStrokesOperation;
import com.zensatro.msat.undo.operation.ReplaceStrokesOperation;
import com.zensatro.msat.common.VOAbstractStroke;
import com.zensatro.msat.common.VOStroke;

import java.util.EmptyStackException;
import java.util.List;
import java.util.Stack;

/**
 * Bridges the internal operation history to the underlying {@link StrokeStore}.
 * Register a {@link Listener} on the instance to get notified about any change
 * to this instance.
 * This class is NOT thread safe.
 */
public final class UndoManager
{

    /**
     * Listener of the {@link UndoManager}.
     */
    public interface Listener
    {
        /**
         * Update method called when a change occurred in the {@link UndoManager}.
         * @param manager The UndoManager that notifies you about a modification. 
         */
        void onChanged(final UndoManager manager);
    }


    // Stack of Operation
    private final Stack<Operation> undoStack;
    private final Stack<Operation> redoStack;
    private final StrokeStore strokeStore;
    private UndoManager.Listener listener;


    /**
     * Constructor.
     * @param strokeStore The stroke store containing undoable operations.
     */
    public UndoManager(StrokeStore strokeStore)
    {
        this.strokeStore = strokeStore;
        undoStack = new Stack<Operation>();
        redoStack = new Stack<Operation>();
    }


    /**
     * Sets a new {@link Listener}.
     * @param listener A listener.
     */
    public void setListener(final Listener listener)
    {
        this.listener = listener;
    }

    
    private void notifyListener()
    {
        if (listener != null)
        {
            listener.onChanged(this);
        }
    }


    /**
     * Replaces strokes in the store.
     * @param strokesToAdd Strokes to be added.
     * @param strokesToRemove Strokes to be removed.
     */
    public void replaceStrokes(final List<? extends VOAbstractStroke> strokesToAdd,
            final List<? extends VOAbstractStroke> strokesToRemove)
    {
        final Operation op = new ReplaceStrokesOperation(strokesToAdd, strokesToRemove, strokeStore);
        op.apply();

        undoStack.add(op);
        redoStack.clear();
        notifyListener();
    }


    /**
     * Adds a stroke to the store.
     * @param stroke Stroke to add.
     */
    public void addStroke(final VOAbstractStroke stroke)
    {
        final Operation op = new AddStrokeOperation(strokeStore, stroke);
        op.apply();

        undoStack.add(op);
        redoStack.clear();
        notifyListener();
    }


    /**
     * Adds strokes to the store.
     * @param strokes Strokes to add.
     */
    public void addStrokes(final List<? extends VOAbstractStroke> strokes)
    {
        new AddStrokesOperation(strokes, strokeStore).apply();
    }


    /**
     * Removes all strokes from the store.
     */
    public void removeAllStrokes()
    {
        final Operation op = new RemoveStrokesOperation(strokeStore.getStrokes(), strokeStore);
        op.apply();

        undoStack.add(op);
        redoStack.clear();
        notifyListener();
    }

    
    /**
     * Clears the store and the undo history.
     */
    public void clear()
    {
        strokeStore.clear();

        undoStack.clear();
        redoStack.clear();
        notifyListener();
    }

    
    /**
     * Gets the strokes in the store.
     * @return The stroke list of the store.
     */
    public List<VOStroke> getStrokes()
    {
        return strokeStore.getStrokes();
    }


    /**
     * Undo the last {@link Operation}.
     */
    public void undo()
    {
        try
        {
            Operation op = undoStack.pop();
            op.revert();

            redoStack.add(op);
            notifyListener();
        }
        catch (EmptyStackException ignored)
        {}
    }


    /**
     * Redo the last {@link Operation}.
     */
    public void redo()
    {
        try
        {
            Operation op = redoStack.pop();
            op.apply();

            undoStack.add(op);
            notifyListener();
        }
        catch (final EmptyStackException ignored)
        {}
    }


    /**
     * Checks if the undo operation is available.
     * @return A boolean value.
     */
    public boolean canUndo()
    {
        return !undoStack.empty();
    }


    /**
     * Checks if the redo operation is available.
     * @return A boolean value.
     */
    public boolean canRedo()
    {
        return !redoStack.empty();
    }


    /**
     * Accessor for the {@link StrokeStore} associated with this instance.
     * @return The StrokeStore.
     */
    public StrokeStore getStrokeStore()
    {
        return strokeStore;
    }

}
