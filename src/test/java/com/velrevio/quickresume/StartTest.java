/*
 * Checks the first launch: the launcher opens WelcomeActivity, QuickResume.sqlite is present in
 * DATABASES once QuickApplication.dbReady turns true, and the next activity is a MainActivity
 * showing tips and no preview, which is saved as a screenshot.
 */
package com.velrevio.quickresume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.velrevio.quickresume.views.activity.main.MainActivity;
import com.velrevio.quickresume.views.activity.main.WelcomeActivity;

import org.junit.Test;

import java.io.File;

/** Job 1: the start, from the manifest's launcher to the main screen. */
public class StartTest extends AppTestCase
{
    @Test
    public void firstRunCopiesTheDatabaseAndOpensTheEmptyMainScreen() throws Exception {
        Activity welcome = launchApp();
        assertTrue(welcome instanceof WelcomeActivity);
        // The flag is awaited first so that the file check below does not run before the database
        // is ready.
        waitFor("the bundled database", () -> QuickApplication.dbReady);
        assertTrue(new File(DATABASES, "QuickResume.sqlite").isFile());
        idle(4000);
        MainActivity main = startNext(welcome, MainActivity.class);
        idle(500);
        // An empty main screen is expected here: the tips panel is visible and the preview panel
        // is gone.
        assertEquals(View.VISIBLE, main.findViewById(R.id.tips_llayout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.preview_llayout).getVisibility());
        File shot = screenshot(main, "start");
        System.out.println("Screenshot of the screen the start reached: " + shot);
    }
}
