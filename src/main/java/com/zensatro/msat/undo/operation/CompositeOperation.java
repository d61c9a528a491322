package com.zensatro.msat.undo.operation;

import java.util.ArrayList;

/**
 * Composite operation to hold a group of operation
 * and call their implementation.
 */
public class CompositeOperation implements Operation
{

    private static String errorMessage = "Cannot addOperation after endingGrouping";
    private final ArrayList<Operation> operations;
    private boolean ended;

    
    /**
     * Default constructor.
     */
    public CompositeOperation()
    {
        operations  = new ArrayList<Operation>();
    }


    /**
     * Adds an operation to the list.
     * @param operation The operation to add.
     */
    public final void add(final Operation operation)
    {
        if (ended)
        {
            throw new RuntimeException(errorMessage);
        }

        operations.add(operation);
    }


    @Override
    public final void apply()
    {
        for (int i = 0, end=operations.size(); i < end; ++i)
        {
            operations.get(i).apply();
        }
    }


    @Override
    public final void revert()
    {
        for (int i = operations.size() - 1; i >= 0; --i)
        {
            operations.get(i).revert();
        }
    }

}
