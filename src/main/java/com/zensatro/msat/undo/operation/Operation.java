package com.zensatro.msat.undo.operation;

/**
 * The internal operation interface.
 * This interface defines method to revert or apply an operation.
 */
public interface Operation
{
   
    /**
     * Applies an operation.
     */
    void apply();


    /**
     * Reverts an operation.
     */
    void revert();

}
