/*
 * Runs Shell.exec against the fake device's root channel and checks the Result fields: ok, which
 * channel ran, the exit code, the combined output, the error for a blank command and the note on
 * timeout. The second test forces the cached root answer to false to see the reply when no
 * privileged channel exists.
 */
package com.pribebex.guard.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pribebex.guard.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Shell.exec: channel choice, empty command, exit code, timeout and the no-privilege answer. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Test
    public void rootChannelResults() {
        Device.reset();
        Shell.Result r = Shell.exec("echo hi");
        assertTrue(r.ok && r.viaRoot && !r.viaShizuku);
        assertEquals("hi", r.all());
        // A command of only spaces counts as empty and is refused with an error instead of being
        // run.
        Shell.Result empty = Shell.exec("  ");
        assertFalse(empty.ok);
        assertEquals("空命令", empty.err);
        Shell.Result fail = Shell.exec("echo no >&2; exit 3");
        assertFalse(fail.ok);
        assertEquals(3, fail.code);
        // all() includes standard error, so the text written with >&2 shows up here alongside the
        // exit code 3.
        assertEquals("no", fail.all());
        // The second argument is a timeout in milliseconds, so a 5-second sleep against 1000 fails
        // with a note naming the timeout.
        Shell.Result slow = Shell.exec("sleep 5", 1000);
        assertFalse(slow.ok);
        assertTrue(slow.note, slow.note.contains("timeout"));
    }

    @Test
    public void noPrivilege() {
        Device.reset();
        ReflectionHelpers.setStaticField(Shell.class, "sRoot", Boolean.FALSE);
        ReflectionHelpers.setStaticField(Shell.class, "sRootCheckedAt", System.currentTimeMillis());
        Shell.Result r = Shell.exec("echo hi");
        assertFalse(r.ok || r.viaRoot);
        assertEquals("no-privilege", r.note);
    }
}
