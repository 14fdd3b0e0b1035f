/*
 * Tests crash records. The handler App installs writes the record and passes each exception on to
 * the handler that was there before it. The settings tab shows the record and clears it, and the
 * log file is rotated once it is past its size limit. WithHandler installs a recording handler
 * before App.onCreate, so that handler is the one Crash passes exceptions to.
 */
package com.pribebex.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pribebex.guard.core.Crash;
import com.pribebex.guard.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Job 16: crash records — written by the handler App installs, shown and cleared in settings, log rotation. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CrashTest.WithHandler.class)
public class CrashTest {

    /** Stands for the platform's handler, which Crash must pass every exception on to. */
    static final List<Throwable> PASSED = new ArrayList<>();

    public static class WithHandler extends App {
        @Override public void onCreate() {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> PASSED.add(e));
            // each test is a new process start; Crash's once-only flag would outlive the first one
            ReflectionHelpers.setStaticField(Crash.class, "sInstalled", false);
            super.onCreate();
        }
    }

    /**
     * The App Robolectric built with WithHandler for this test.
     */
    private final App app = (App) Device.app();

    @Before
    public void setUp() {
        Device.reset();
        PASSED.clear();
    }

    /**
     * Feeds an exception straight to the default handler as if it were uncaught on a thread named
     * worker-7. The assert checks the same exception object reached the previous handler.
     */
    private void crash(String msg) {
        Thread worker = new Thread(() -> { }, "worker-7");
        Throwable ex = new IllegalStateException(msg);
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(worker, ex);
        assertSame(ex, PASSED.get(PASSED.size() - 1));
    }

    /**
     * The settings row's subtitle is the second child of the column that holds the "崩溃记录" title.
     */
    private String subtitle(View root) {
        ViewGroup col = (ViewGroup) Device.find(root, "崩溃记录").getParent();
        return ((TextView) col.getChildAt(1)).getText().toString();
    }

    @Test
    public void crashIsRecordedShownAndCleared() {
        assertFalse(Crash.has(app));
        crash("boom-42");
        assertTrue(Crash.has(app));
        assertTrue(Crash.last(app).contains("IllegalStateException: boom-42"));
        assertTrue(Crash.last(app).contains("线程: worker-7"));

        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab index 4 is the settings page.
        act.select(4);
        View root = act.findViewById(android.R.id.content);
        assertEquals("上次运行有异常记录，点开查看", subtitle(root));
        Device.click(root, "崩溃记录");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().contains("boom-42"));

        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The condition is already true, so this only runs the main looper once, letting work
        // posted by the clear button finish.
        Device.await(() -> true);
        assertFalse(Crash.has(app));
        assertEquals("", Crash.last(app));
        assertEquals("没有异常记录", subtitle(root));
        Device.click(root, "崩溃记录");
        assertEquals("没有异常记录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logPastItsLimitIsRotated() throws Exception {
        File dir = app.getFilesDir();
        File log = new File(dir, "crash_log.txt"), old = new File(dir, "crash_log.old.txt");
        Files.write(old.toPath(), new byte[]{'x'});
        // 192 * 1024 = 196608 bytes, which is exactly at the limit.
        Files.write(log.toPath(), new byte[192 * 1024]);
        crash("first");
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("first"));
        assertEquals(1, old.length());   // exactly at the limit: appended, not rotated

        // At 196609 bytes the log is one byte over. The crash moves it to the old file, replacing
        // the one-byte 'x', and starts a new log that holds only "second".
        Files.write(log.toPath(), new byte[192 * 1024 + 1]);
        crash("second");
        assertEquals(192 * 1024 + 1, old.length());
        String now = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(now.contains("second"));
        assertFalse(now.contains("first"));
    }
}
