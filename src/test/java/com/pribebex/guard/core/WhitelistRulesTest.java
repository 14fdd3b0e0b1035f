/*
 * Checks three matching rules. Whitelist.isWhitelisted is driven through the user's removals and
 * additions against built-in defaults, vendor prefixes and installed system apps, while isDefault
 * ignores the user lists. VirusDb.lookup is tried against its signature rules and hasKeyword
 * against labels, and Prefs.isCustom against globs on the custom list.
 */
package com.pribebex.guard.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pribebex.guard.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules under jobs 4 to 6: Whitelist priority and isDefault, VirusDb matching, the custom list's glob. */
@RunWith(RobolectricTestRunner.class)
public class WhitelistRulesTest {

    @Test
    public void whitelistPriorityAndDefaults() {
        Context c = Device.app();
        Device.reset();
        Prefs p = Prefs.get(c);
        Device.install("com.vendor.sys", "Sys", true);
        Device.install("com.vendor.user", "User", false);
        // Removing the guard's own package from the user list has no effect: it stays whitelisted.
        p.removeWhite("com.pribebex.guard");
        p.removeWhite("com.android.settings");    // in DEFAULTS and under a prefix
        // An installed system app removed by the user drops off the whitelist, and adding it back
        // below restores it.
        p.removeWhite("com.vendor.sys");
        p.addWhite("com.my.app");

        assertTrue(Whitelist.isWhitelisted(c, "com.pribebex.guard"));
        assertFalse(Whitelist.isWhitelisted(c, "com.android.settings"));
        assertFalse(Whitelist.isWhitelisted(c, "com.vendor.sys"));
        assertTrue(Whitelist.isWhitelisted(c, "com.my.app"));
        // Whitelisted without being added, so it comes from the built-in defaults.
        assertTrue(Whitelist.isWhitelisted(c, "com.tencent.mm"));
        // An installed non-system app is not whitelisted unless listed.
        assertFalse(Whitelist.isWhitelisted(c, "com.vendor.user"));
        assertTrue(Whitelist.isWhitelisted(c, "com.samsung.foo"));
        // Vendor prefixes match regardless of case.
        assertTrue(Whitelist.isWhitelisted(c, "com.MIUI.x"));
        assertTrue(Whitelist.isWhitelisted(c, "android.ext.x"));
        // androidlock.pro begins with the letters of android but not with android followed by a
        // dot, so prefixes match only up to a dot.
        assertFalse(Whitelist.isWhitelisted(c, "androidlock.pro"));
        assertFalse(Whitelist.isWhitelisted(c, "com.example"));
        assertFalse(Whitelist.isWhitelisted(c, null));
        p.addWhite("com.vendor.sys");
        assertTrue(Whitelist.isWhitelisted(c, "com.vendor.sys"));

        // isDefault: DEFAULTS or an installed system app, whatever the user lists say.
        p.removeWhite("com.vendor.sys");
        assertTrue(Whitelist.isDefault(c, "com.android.settings"));
        // Still a default after removal from the user list, because it is an installed system app.
        assertTrue(Whitelist.isDefault(c, "com.vendor.sys"));
        assertFalse(Whitelist.isDefault(c, "com.my.app"));
        // A vendor-prefix match is enough for isWhitelisted but does not make a package a default.
        assertFalse(Whitelist.isDefault(c, "com.miui.foo"));
        assertFalse(Whitelist.isDefault(c, "com.vendor.user"));
    }

    @Test
    public void virusDbMatching() {
        // The rules must be loaded before any lookup.
        VirusDb.load(Device.app());
        VirusDb.Sig s = VirusDb.lookup("COM.Hidden.CamSpy");
        assertEquals("spy", s.type);
        assertEquals("Spy.HiddenCam.A", s.name);
        assertEquals("Lock.Family.Generic", VirusDb.lookup("com.lockapp.x").name);
        // The bare com.lockapp fails where com.lockapp.x matches, so the star needs at least one
        // segment after the dot.
        assertNull(VirusDb.lookup("com.lockapp"));
        // Dots in a rule are literal, so other characters in their place fail.
        assertNull(VirusDb.lookup("comXlockappXy"));
        // Rules are anchored at the start, so a leading extra segment fails.
        assertNull(VirusDb.lookup("org.com.lockapp.x"));
        assertEquals("ransom", VirusDb.lookup("a.ransomkit.b").type);
        assertEquals("sms", VirusDb.lookup("com.a.b.smsfee").type);
        // The smsfee rule matches the deeper com.a.b.smsfee but not com.smsfee.
        assertNull(VirusDb.lookup("com.smsfee"));
        // Fits com.lockapp.* and *.ransomkit.*: the first rule in the file wins.
        assertEquals("lock", VirusDb.lookup("com.lockapp.ransomkit.z").type);
        assertNull(VirusDb.lookup(null));

        assertTrue(VirusDb.hasKeyword("我的锁机工具"));
        // Keywords match inside a label and ignore case, in Chinese and Latin text alike.
        assertTrue(VirusDb.hasKeyword("Super HACKER"));
        assertFalse(VirusDb.hasKeyword("Calculator"));
        assertFalse(VirusDb.hasKeyword(null));
    }

    @Test
    public void customListGlob() {
        Prefs p = Prefs.get(Device.app());
        p.addCustom("com.foo.*");
        p.addCustom("com.a.b");
        p.addCustom("com.x.*.pay");
        assertTrue(p.isCustom("com.foo.bar"));
        // com.foo.* needs the dot, so com.foobar misses.
        assertFalse(p.isCustom("com.foobar"));
        assertTrue(p.isCustom("com.a.b"));
        assertFalse(p.isCustom("com.a.bc"));
        // The dot in a custom entry is literal.
        assertFalse(p.isCustom("comXa.b"));
        assertTrue(p.isCustom("com.x.y.z.pay"));
        // A middle star spans several segments, as in y.z, but not zero, so com.x.pay misses.
        assertFalse(p.isCustom("com.x.pay"));
        assertFalse(p.isCustom(null));
    }
}
