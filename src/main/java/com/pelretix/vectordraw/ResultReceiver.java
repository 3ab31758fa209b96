/*
 * Callback that receives a result value together with the code of its request.
 */
package com.pelretix.vectordraw;

public interface ResultReceiver
{
    void receiveResult(final int requestCode, final Object value);
}
