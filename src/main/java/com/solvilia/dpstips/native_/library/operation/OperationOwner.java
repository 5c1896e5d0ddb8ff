/*
 * Receives an operation when it is registered and again when it completes.
 */
package com.solvilia.dpstips.native_.library.operation;

public interface OperationOwner
{
    void registerOperation(Operation<?> operation);
    void operationComplete(Operation<?> operation);
}
