/*
 * Routes process lifecycle events to AppOpenManager: ON_START calls its onStart, and every other
 * event is ignored.
 */
package com.velrevio.quickresume.views;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class AppOpenManager_LifecycleAdapter implements GeneratedAdapter {
    final AppOpenManager appOpenManager;

    AppOpenManager_LifecycleAdapter(AppOpenManager appOpenManager) {
        this.appOpenManager = appOpenManager;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger plogger) {
        int hasLogger = plogger!=null?1:0;
        // ON_ANY dispatches are skipped because AppOpenManager has no ON_ANY handler.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            // With a logger, approveCall can block a repeated onStart in the same dispatch;
            // without one, onStart always runs.
            if ((hasLogger==0) || plogger.approveCall("onStart", 1)) {
                appOpenManager.onStart();
            }
            return;
        }
    }
}
