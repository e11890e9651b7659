/*
 * Callback through which chosen filters and options reach the caller.
 */
package com.garterio.garterio.util;

public interface CallbackInterface
{
    void send(Object obj, Error error);
}
