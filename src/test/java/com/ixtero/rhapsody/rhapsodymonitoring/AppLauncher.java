/*
 * A single Robolectric test that starts the app as the launcher would and saves a screenshot. It
 * installs AndroidCAStoreProvider, reads the launcher activity class from the package's launch
 * intent, and drives it through setup. It then draws the top dialog's window if one shows, or else
 * the activity's window, using AppTestSupport.
 */
package com.ixtero.rhapsody.rhapsodymonitoring;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import java.io.File;

import devicecastore.AndroidCAStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host: launches the manifest's launcher activity through Robolectric and
 * writes a PNG of what shows (the dialog on top, if any) to target/screenshots/launch.png.
 * Run it with: mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Installed before any activity starts, so the app's first certificate checks can use it.
        AndroidCAStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs the activity through create, start, post-create, resume and visible.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();

        Dialog dialog = AppTestSupport.shownDialog();
        File file = new File("target/screenshots/launch.png");
        // A dialog has its own window, so drawing the activity's window would leave the dialog
        // out.
        AppTestSupport.screenshot(dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView(), file);
        System.out.println("Screenshot of " + launcher.getSimpleName() + ": " + file.getAbsolutePath());
    }
}
