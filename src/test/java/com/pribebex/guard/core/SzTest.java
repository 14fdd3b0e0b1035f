/*
 * Checks Sz.state and its label and hint when no service runs. Without the manager package the
 * state is not-installed; installing a package under Sz.SHIZUKU_PKG alone moves it to not-running,
 * with matching texts for each state.
 */
package com.pribebex.guard.core;

import static org.junit.Assert.assertEquals;

import com.pribebex.guard.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sz.state and its texts when no Shizuku service runs: manager missing or installed. */
@RunWith(RobolectricTestRunner.class)
public class SzTest {

    @Test
    public void stateFollowsTheManagerPackage() {
        Device.reset();
        assertEquals(Sz.ST_NOT_INSTALLED, Sz.state(Device.app()));
        assertEquals("未安装", Sz.stateText(Device.app()));
        assertEquals("请先安装 Shizuku 并启动服务", Sz.stateHint(Device.app()));
        Device.install(Sz.SHIZUKU_PKG, "Shizuku", false);
        assertEquals(Sz.ST_NOT_RUNNING, Sz.state(Device.app()));
        assertEquals("服务未运行", Sz.stateText(Device.app()));
        assertEquals("请打开 Shizuku，点「启动服务」", Sz.stateHint(Device.app()));
    }
}
