/*
 * Checks Scanner's order of decisions and its behaviour scoring on fake installed packages. The
 * first test spreads the custom list, the whitelist, the signature database and a permission score
 * over different packages to show which check decides each one. The second gives three apps traits
 * that score below, inside and above the levels. Both tests compare scan, which reports the whole
 * device, with checkOne, which judges one package and returns null where it reports nothing,
 * including the risk-level package.
 */
package com.pribebex.guard.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pribebex.guard.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** Job 4's rules: Scanner.scan and checkOne, order of the checks and the behaviour score levels. */
@RunWith(RobolectricTestRunner.class)
public class ScannerRulesTest {

    /**
     * Prefix for the full permission names passed to Device.install.
     */
    private static final String P = "android.permission.";

    @Test
    public void customBeforeWhitelistBeforeSignatureBeforeBehaviour() {
        Context c = Device.app();
        Device.reset();
        Prefs p = Prefs.get(c);
        // com.tencent.mm is one that Whitelist reports as whitelisted, so putting it on the custom
        // list shows that custom wins over the whitelist.
        p.addCustom("com.tencent.mm");
        // The user-whitelisted package is expected to be the single one counted in r.skipped.
        p.addWhite("com.free.smspay");
        Device.install("com.tencent.mm", "WeChat", false);
        Device.install("com.free.smspay", "Sms", false);
        // Signature beats a behaviour score that would also report it.
        Device.install("com.hidden.camspy", "Cam", false, P + "SYSTEM_ALERT_WINDOW", P + "RECORD_AUDIO", P + "CAMERA");

        Scanner.Report r = Scanner.scan(c, null);
        Map<String, Scanner.Threat> got = byPkg(r);
        // The whitelisted package is skipped rather than listed, so only the custom hit and the
        // signature hit remain.
        assertEquals(2, got.size());
        assertEquals("custom", got.get("com.tencent.mm").type);
        assertTrue(got.get("com.tencent.mm").custom);
        assertEquals("spy", got.get("com.hidden.camspy").type);
        // A signature hit carries the full score of 100 and the high level, even though the
        // permissions alone would also have reported it.
        assertEquals(100, got.get("com.hidden.camspy").score);
        assertEquals(Scanner.LEVEL_HIGH, got.get("com.hidden.camspy").level);
        assertEquals(1, r.skipped);

        assertEquals("custom", Scanner.checkOne(c, "com.tencent.mm").type);
        assertNull(Scanner.checkOne(c, "com.free.smspay"));
        // The upper-case name still finds the signature, so checkOne matches package names
        // regardless of case.
        assertEquals("spy", Scanner.checkOne(c, "COM.HIDDEN.CAMSPY").type);
    }

    @Test
    public void behaviourScoreThresholds() {
        Context c = Device.app();
        Device.reset();
        Device.install("com.safe.sms", "SafeSms", false, P + "SEND_SMS");
        Device.install("com.risk.lock", "RiskLock", false, P + "SYSTEM_ALERT_WINDOW");
        Device.install("com.high.lock", "HighLock", false, P + "SYSTEM_ALERT_WINDOW", P + "SEND_SMS");
        // Every app gets a launcher entry and, below, an enabled accessibility service, so the
        // three differ only in their permissions.
        for (String pkg : new String[]{"com.safe.sms", "com.risk.lock", "com.high.lock"}) Device.launcher(pkg);
        Device.a11y("com.safe.sms", "com.risk.lock", "com.high.lock");

        Scanner.Report r = Scanner.scan(c, null);
        Map<String, Scanner.Threat> got = byPkg(r);
        // 16 + 28 = 44: one short of a risk.
        assertEquals(2, got.size());
        // The one package scanned but below the risk level, com.safe.sms, is counted as safe.
        assertEquals(1, r.safe);
        Scanner.Threat risk = got.get("com.risk.lock");       // 52
        // The scores 44, 52 and 98 place the risk level above 44 and at most 52, with 98 at or
        // above the high level.
        assertEquals(52, risk.score);
        assertEquals(Scanner.LEVEL_RISK, risk.level);
        assertEquals("lock", risk.type);
        Scanner.Threat high = got.get("com.high.lock");       // 52 + 28 + 18
        assertEquals(98, high.score);
        assertEquals(Scanner.LEVEL_HIGH, high.level);
        // highCount and riskCount split the two reported threats by their level.
        assertEquals(1, r.highCount);
        assertEquals(1, r.riskCount);

        assertNull(Scanner.checkOne(c, "com.safe.sms"));
        // Unlike scan, checkOne gives nothing for a package at the risk level; only the high-level
        // one gets a result.
        assertNull(Scanner.checkOne(c, "com.risk.lock"));
        assertEquals(98, Scanner.checkOne(c, "com.high.lock").score);
    }

    private static Map<String, Scanner.Threat> byPkg(Scanner.Report r) {
        Map<String, Scanner.Threat> m = new HashMap<>();
        // Keyed by package, so a later threat for the same package would replace an earlier one in
        // the map.
        for (Scanner.Threat t : r.threats) m.put(t.pkg, t);
        return m;
    }
}
