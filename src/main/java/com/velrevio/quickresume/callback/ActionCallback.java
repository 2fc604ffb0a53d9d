/*
 * A listener interface with one no-argument method, usable as a lambda.
 */
package com.velrevio.quickresume.callback;

public interface ActionCallback
{
    void onAction();
}
