package com.solrarex.solrarex_production;

import com.ixdevio.ixdevio.lib.Login_Activity;
import com.ixdevio.testing.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start of the app (README "Start"): the launcher with no one logged in reaches the log-in
 * screen; the screen is drawn to target/start.png and its texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherWithNoOneLoggedInReachesTheLogInScreen() throws Exception {
        App app = App.launch();
        app.waitFor(Login_Activity.class);
        app.screenshot("target/start.png");
        System.out.println(app.describe());
    }
}
