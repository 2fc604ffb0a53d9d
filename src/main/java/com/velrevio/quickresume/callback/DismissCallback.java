/*
 * One no-argument method, onDismiss, which callers can pass as a lambda.
 */
package com.velrevio.quickresume.callback;

public interface DismissCallback
{
    void onDismiss();
}
