/*
 * Presses back twice on the main screen. The first press only shows the Exit toast; the second
 * finishes the screen, and destroying it must then call System.exit with status 0. While the
 * screen is destroyed, a temporary SecurityManager turns that call into an ExitRefused exception.
 */
package com.velrevio.quickresume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.velrevio.quickresume.views.activity.main.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

/** Job 8: back twice within 2 s leaves the app. */
public class LeaveAppTest extends AppTestCase
{
    /** On a device System.exit ends the app's process; here it would end the tests' JVM. */
    static class ExitRefused extends SecurityException
    {
        /**
         * The status passed to System.exit; the test expects 0.
         */
        final int status;

        ExitRefused(int status) {
            this.status = status;
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void backTwiceFinishesTheMainScreenAndEndsTheProcess() {
        MainActivity main = openMainScreen();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.Exit), ShadowToast.getTextOfLatestToast());

        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
        deviceTopActivity(main.getPackageName(), MainActivity.class.getName());

        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new ExitRefused(status);
            }

            // Allows every other check, including the permission check of the setSecurityManager
            // call in finally, which puts the previous manager back.
            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            controllerOf(main).pause().stop().destroy();
            // Reached only when destroy returns without calling System.exit.
            throw new AssertionError("the process was not ended");
        } catch (ExitRefused exit) {
            assertEquals(0, exit.status);
        } finally {
            // Restored even when an assertion fails, so later tests' exits behave as before.
            System.setSecurityManager(previous);
        }
    }
}
