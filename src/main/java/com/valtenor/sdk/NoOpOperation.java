package com.valtenor.sdk;

/**
 * Operation whose execute does nothing, for places that need a BCOperation with no work.
 */
class NoOpOperation extends BCOperation
{
    public NoOpOperation()
    {
    }

    // BCOperation Methods Start

    @Override
    void cancel()
    {
        // no-op
    }

    // BCOperation Methods End
}
