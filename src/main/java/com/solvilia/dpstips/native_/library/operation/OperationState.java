/*
 * Lists the seven states an operation's lifecycle can report.
 */
package com.solvilia.dpstips.native_.library.operation;

public enum OperationState
{
    INITIALIZED,
    PAUSED,
    ACTIVE,
    COMPLETED,
    FAILED,
    CANCELLED,
    SUSPENDED;
}
