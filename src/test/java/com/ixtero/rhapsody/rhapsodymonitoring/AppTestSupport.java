package com.ixtero.rhapsody.rhapsodymonitoring;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.ixtero.rhapsody.rhapsodymonitoring.communication.spi.KeyStoreManagerImpl;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;

/**
 * Test helpers: a fresh app state for each test, waiting for the engine's answers while the main
 * looper runs, and screenshots of what shows.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /**
     * The data service is a process-wide singleton that keeps the first context it was given;
     * Robolectric gives every test a new application, so the singleton is dropped between tests.
     */
    public static void resetApp() throws Exception {
        for (Class<?> singleton : new Class<?>[] {DataServiceImpl.class, KeyStoreManagerImpl.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * Idles the main looper until the condition holds, so that AsyncTask results and posted work
     * run, for at most the given time.
     */
    public static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /**
     * The dialog on top, if one shows.
     */
    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Draws the view into a PNG file (needs Robolectric's native graphics mode).
     */
    public static void screenshot(View view, File file) throws Exception {
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
