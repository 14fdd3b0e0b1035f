/*
 * Runs a sticky foreground service that watches for screen-locking apps and gives the user rescue
 * triggers. Static entry points (`start`, `onForeground`, `onVolumeKey`, `onVolumeHold`, `threat`,
 * `notifyA11yChanged`) reach the live instance through `sInst` and post their work onto the `bg`
 * handler thread. The `watchdog` runnable reruns `tick` every 1800 ms, and each check inside it
 * has its own timestamp gate. Volume-setting changes and accelerometer samples arrive on the main
 * thread and post `onVolumeBurst` and `triggerRescue` to `bg` as well. Every kill goes through
 * `Killer`, and only when `Sz.isReady()`; otherwise the user gets a warning page only.
 */
package com.pribebex.guard.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.ContentObserver;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;

import com.pribebex.guard.R;
import com.pribebex.guard.core.Apps;
import com.pribebex.guard.core.Killer;
import com.pribebex.guard.core.Prefs;
import com.pribebex.guard.core.PrivacyGuard;
import com.pribebex.guard.core.Scanner;
import com.pribebex.guard.core.Shell;
import com.pribebex.guard.core.Sz;
import com.pribebex.guard.core.VirusDb;
import com.pribebex.guard.core.Whitelist;
import com.pribebex.guard.ui.MainActivity;
import com.pribebex.guard.ui.RescueLauncher;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 实时防护核心服务（前台服务，保活）：
 * 锁机拦截 + 物理键/晃动拉起急救 + 自定义防护 +
 * 无障碍劫持检测 + 进程特征扫描 + 音量锁机兜底 + 隐私防护调度。
 */
public class GuardService extends Service implements SensorEventListener {

    public static final String CH = "xx_guard_core";
    public static final int NOTI_ID = 1101;

    /**
     * Written from the main thread in the lifecycle callbacks and read by other components, so the
     * static state is volatile. `sLastStartAt` is the time of the last accepted `start` call, used
     * to debounce it.
     */
    private static volatile boolean sRunning;
    private static volatile long sRunningSince = 0L;
    private static volatile long sLastStartAt;
    // 供外部直接投递事件
    private static volatile GuardService sInst;
    // 查询运行态
    public static boolean running() { return sRunning; }
    public static long since() { return sRunningSince; }

    private HandlerThread bgThread;
    private Handler bg;

    private AudioManager am;
    private ContentObserver volObs;
    /**
     * Last seen volumes of the music, ring and alarm streams, in that order. `onVolumeChanged`
     * compares against these to tell a rise from a drop.
     */
    private final int[] lastVol = new int[]{-1, -1, -1};
    /**
     * Timestamps of recent volume rises, pruned to `Prefs.volWindow()`. It is touched only on the
     * main thread.
     */
    private final java.util.ArrayDeque<Long> volBurst = new java.util.ArrayDeque<>();
    /**
     * Time the music stream was first seen at maximum. Zero means it is not currently at maximum.
     */
    private long volMaxSince;

    private SensorManager sm;
    /**
     * Low-pass-filtered gravity estimate for the accelerometer. It starts at zero, so the first
     * samples after start count nearly their full magnitude as shake.
     */
    private float[] gravity = new float[3];
    private final java.util.ArrayDeque<Long> shakes = new java.util.ArrayDeque<>();
    private final java.util.ArrayDeque<Long> keyBurst = new java.util.ArrayDeque<>();
    /**
     * Sliding buffer of "up"/"down" key directions used to match the custom gesture.
     */
    private final java.util.ArrayDeque<String> gestureBuf = new java.util.ArrayDeque<>();
    private long lastGestureAt = 0;
    // 音量上+下键交替连按
    private final java.util.ArrayDeque<Long> keyUpBurst = new java.util.ArrayDeque<>();
    private final java.util.ArrayDeque<Long> keyDownBurst = new java.util.ArrayDeque<>();

    /**
     * Last foreground package already scanned by `tick`, so each app is only rescanned when it
     * comes to the front again.
     */
    private String lastFg;
    private long lastOverlayCheck = 0;
    private long lastA11yCheck = 0;
    private long lastProcCheck = 0;
    private long lastHardVolCheck = 0;
    /**
     * Debounce key shared by `handleThreat` (as "pkg|reason") and `handleLock` (as the bare
     * package). Either one overwrites the other's entry.
     */
    private String lastThreatKey = "";
    private long lastThreatAt = 0;
    private Set<String> lastA11ySet = new HashSet<>();
    /**
     * The first hijack check only records the currently enabled set, so services enabled before
     * the service started are never reported.
     */
    private boolean a11yBaselineReady = false;

    @Override
    public void onCreate() {
        super.onCreate();
        sInst = this;
        sRunning = true;
        sRunningSince = System.currentTimeMillis();
        // 通知渠道必须先建；startForeground 必须立即调用
        try { createChannel(); } catch (Throwable ignored) {}
        // A foreground-service start must reach `startForeground` promptly. If even the fallback
        // notification fails, the service stops itself rather than keep running without one.
        if (!startForegroundSafely()) {
            try { stopSelf(); } catch (Throwable ignored) {}
        }
        // 音量观察者（监听系统音量变化，作为锁机突破全屏后的兜底手段）
        try {
            am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am != null) {
                lastVol[0] = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                lastVol[1] = am.getStreamVolume(AudioManager.STREAM_RING);
                lastVol[2] = am.getStreamVolume(AudioManager.STREAM_ALARM);
            }
        } catch (Throwable ignored) {}

        // 注册 ContentObserver（在主线程回调）
        try {
            // The observer watches all of `Settings.System` with descendants, so any system
            // setting change fires `onChange`. `onVolumeChanged` then ignores changes that raised
            // no stream.
            volObs = new ContentObserver(new Handler(getMainLooper())) {
                @Override public void onChange(boolean selfChange) { onVolumeChanged(); }
            };
            getContentResolver().registerContentObserver(
                    Settings.System.CONTENT_URI, true, volObs);
        } catch (Throwable ignored) {}

        // 传感器
        try {
            sm = (SensorManager) getSystemService(SENSOR_SERVICE);
            Sensor acc = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // Registered without a handler, so `onSensorChanged` runs on the main thread.
            if (acc != null) sm.registerListener(this, acc, SensorManager.SENSOR_DELAY_GAME);
        } catch (Throwable ignored) {}

        // 后台轮询线程
        bgThread = new HandlerThread("guard-loop");
        bgThread.start();
        bg = new Handler(bgThread.getLooper());
        // The first `tick` runs as soon as the loop starts. All the `last*Check` fields start at
        // zero, so every gated check also fires on that first pass.
        bg.post(watchdog);
        // 预热 Shell
        try { Shell.warmUp(); } catch (Throwable ignored) {}
        // 调度保活心跳：进程被清后 AlarmManager 仍能在下个心跳唤起
        try { scheduleHeartbeat(this); } catch (Throwable ignored) {}
    }

    // 先用完整通知，失败则退回最简通知；Android 14+ 需带前台服务类型，失败再不带类型重试
    private boolean startForegroundSafely() {
        // Tries the full status notification first. `buildNoti` reads prefs and other components
        // and may throw, in which case a bare notification on the same channel is used.
        Notification n = null;
        try { n = buildNoti(); } catch (Throwable ignored) {}
        if (n == null) {
            try {
                Notification.Builder b = new Notification.Builder(this, CH);
                b.setContentTitle("实时防护运行中").setSmallIcon(R.drawable.ic_notify).setOngoing(true);
                n = b.build();
            } catch (Throwable ignored) { return false; }
        }
        try {
            // The typed overload is used from API 34 on. If it throws, for example because the
            // manifest type is not accepted, the untyped call is tried as a last resort.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(NOTI_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTI_ID, n);
            }
            return true;
        } catch (Throwable ignored) {
            try {
                startForeground(NOTI_ID, n);
                return true;
            } catch (Throwable ignored2) {
                return false;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sRunning = true;
        // Each start command re-enters the foreground state. A start issued through
        // `startForegroundService` must be answered this way even when the service already exists.
        try { startForegroundSafely(); } catch (Throwable ignored) {}
        // START_STICKY 让系统尽量拉活服务
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        sRunning = false;
        sInst = null;
        try { if (volObs != null) getContentResolver().unregisterContentObserver(volObs); } catch (Throwable ignored) {}
        try { if (sm != null) sm.unregisterListener(this); } catch (Throwable ignored) {}
        try { PrivacyGuard.restoreAll(this); } catch (Throwable ignored) {}
        // Pending callbacks are cleared before the looper quits, so the self-reposting `watchdog`
        // cannot run again on a dying thread.
        try { if (bg != null) bg.removeCallbacksAndMessages(null); } catch (Throwable ignored) {}
        // `onDestroy` does not cancel the heartbeat alarm, so `HeartbeatReceiver` can still fire
        // after the service is stopped.
        try { if (bgThread != null) bgThread.quitSafely(); } catch (Throwable ignored) {}
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // 用户从最近任务滑掉 App 时，仍然拉起一次（autoStart 时）
        try {
            if (Prefs.get(this).autoStart()) {
                // Restarts are attempted only when the `autoStart` preference is on. Failures are
                // swallowed.
                startForegroundService(new Intent(this, GuardService.class));
            }
        } catch (Throwable ignored) {}
        super.onTaskRemoved(rootIntent);
    }

    // ================= 启动/停止 =================
    public static void start(Context ctx) {
        if (ctx == null) return;
        long now = System.currentTimeMillis();
        // Calls within 800 ms of the last accepted one are dropped. For example, calls at t=1000
        // and t=1500 start the service once, and a call at t=1900 goes through again.
        if (now - sLastStartAt < 800) return;
        sLastStartAt = now;
        try {
            ctx.startForegroundService(new Intent(ctx, GuardService.class));
        } catch (Throwable ignored) {
            // 前台启动失败时，普通 startService 兜底
            try { ctx.startService(new Intent(ctx, GuardService.class)); }
            catch (Throwable ignored2) {}
        }
    }
    public static void stop(Context ctx) {
        // Stopping triggers `onDestroy`, which unregisters listeners and calls
        // `PrivacyGuard.restoreAll`.
        try { ctx.stopService(new Intent(ctx, GuardService.class)); } catch (Throwable ignored) {}
    }

    /**
     * 周期性心跳：被清后 AlarmManager 把服务重新拉活。
     */
    public static void scheduleHeartbeat(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent intent = new Intent(ctx, HeartbeatReceiver.class);
            // A fixed request code with `FLAG_UPDATE_CURRENT` reuses one `PendingIntent`. Repeated
            // calls from `onCreate` therefore replace the same alarm instead of stacking new ones.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, 2001, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // 15 分钟一次
            long firstAt = SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES;
            // The inexact repeating alarm on the elapsed clock lets the system batch deliveries,
            // so a heartbeat may arrive later than the 15-minute interval.
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, firstAt, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pi);
        } catch (Throwable ignored) {}
    }

    // 无障碍状态变化后刷新通知
    public static void notifyA11yChanged() {
        GuardService s = sInst;
        if (s != null && s.bg != null) {
            // Rebuilds the notification on the loop thread so that its text reflects the new
            // accessibility connection state.
            s.bg.post(() -> { try { s.updateNoti(); } catch (Throwable ignored) {} });
        }
    }

    // 把"前台变化"投递给守护循环
    public static void onForeground(String pkg) {
        GuardService s = sInst;
        if (s != null && s.bg != null && pkg != null) {
            // Null packages are dropped here, so `handleForeground` can assume a non-null package.
            s.bg.post(() -> { try { s.handleForeground(pkg); } catch (Throwable ignored) {} });
        }
    }
    // 物理音量键事件
    public static void onVolumeKey(int keyCode, int repeatCount) {
        GuardService s = sInst;
        if (s != null && s.bg != null) {
            s.bg.post(() -> { try { s.handleVolumeKey(keyCode, repeatCount); } catch (Throwable ignored) {} });
        }
    }
    // 音量键被长按（按住时长 holdMs）
    public static void onVolumeHold(final int keyCode, final long holdMs) {
        GuardService s = sInst;
        if (s != null && s.bg != null) {
            s.bg.post(() -> { try { s.handleVolumeHold(keyCode, holdMs); } catch (Throwable ignored) {} });
        }
    }

    // 将外部发现的威胁交给守护线程处理
    public static void threat(Context ctx, Scanner.Threat t) {
        // The null check on `t` comes after reading `sInst`. Either way, a null threat causes no
        // action.
        GuardService s = sInst;
        if (t == null) return;
        if (s != null && s.bg != null) {
            s.bg.post(() -> { try { s.handleThreat(t, true); } catch (Throwable ignored) {} });
        } else {
            // 守护服务未启动也至少弹拦截页面告警
            try { RescueLauncher.showBlock(ctx, t.pkg, t.label, t.reason); } catch (Throwable ignored) {}
        }
    }

    // ================= 守护主循环 =================
    private final Runnable watchdog = new Runnable() {
        @Override public void run() {
            try { tick(); } catch (Throwable ignored) {}
            // The task reposts itself after every run, even when `tick` throws, so one failure
            // never ends the loop. The interval is 1800 ms measured from the end of each run.
            if (bg != null) bg.postDelayed(this, 1800);
        }
    };

    private void tick() {
        Prefs p = Prefs.get(this);
        // With protection off, the whole tick is skipped, including privacy scheduling and process
        // scanning, but the loop keeps rescheduling itself.
        if (!p.protectionOn()) return;
        String fg = currentForeground();
        // 隐私防护：依前台应用调度
        try { PrivacyGuard.onForeground(this, fg); } catch (Throwable ignored) {}

        // 自定义黑名单：最优先。前台化即强停 + 拉拦截页；后台常驻则在下方进程扫描里清。
        if (p.blockCustom() && fg != null && p.isCustom(fg)) {
            Scanner.Threat ct = Scanner.checkOne(this, fg);
            if (ct != null) { handleThreat(ct, true); return; }
        }

        long now = System.currentTimeMillis();
        // Gates are compared with the strict `>` against a 1800 ms tick, so the real spacing
        // rounds up to tick multiples. With a 2500 ms gap, checks happen every 3600 ms; with 8000
        // ms, every 9000 ms. In the same way, the 6000, 12000 and 3000 ms gates below become about
        // 7200, 12600 and 3600 ms.
        long overlayGap = XAccessibility.connected() ? 2500 : 8000;
        // 1) 全屏悬浮窗遮挡（锁机核心手段）
        if (p.lockGuard() && now - lastOverlayCheck > overlayGap) {
            lastOverlayCheck = now;
            String ovr = overlayPkg();
            // The service's own package and whitelisted packages are never treated as lock
            // overlays. A hit skips the rest of the tick.
            if (ovr != null && !ovr.equals(getPackageName()) && !Whitelist.isWhitelisted(this, ovr)) {
                handleLock(ovr, "检测到全屏悬浮窗遮挡");
                return;
            }
        }

        // 2) 前台 App 变化
        if (fg != null && !fg.equals(lastFg)) {
            lastFg = fg;
            // 单点扫描前台，命中即强停 + 拦截页
            try {
                Scanner.Threat tt = Scanner.checkOne(this, fg);
                if (tt != null) handleThreat(tt, true);
            } catch (Throwable ignored) {}
        }

        // 3) 无障碍劫持
        if (p.lockGuard() && now - lastA11yCheck > 6000) {
            lastA11yCheck = now;
            checkA11yHijack();
        }

        // 4) 进程特征扫描
        if (now - lastProcCheck > 12000) {
            lastProcCheck = now;
            try { scanRunningProcesses(); } catch (Throwable ignored) {}
        }

        // 5) 音量锁机检测（音量被强制拉到最大 + 全屏遮挡）
        if (p.volumeGuard() && now - lastHardVolCheck > 3000) {
            lastHardVolCheck = now;
            try { hardVolumeCheck(); } catch (Throwable ignored) {}
        }
    }

    private String currentForeground() {
        try {
            // The package reported by accessibility is preferred. `Apps.foreground` is the
            // fallback when it is null or empty, and null is returned if that also fails.
            String fg = XAccessibility.sForeground;
            if (fg != null && !fg.isEmpty()) return fg;
        } catch (Throwable ignored) {}
        try { return Apps.foreground(this); } catch (Throwable ignored) { return null; }
    }

    private void handleForeground(String pkg) {
        Prefs p = Prefs.get(this);
        if (!p.protectionOn()) return;
        try { PrivacyGuard.onForeground(this, pkg); } catch (Throwable ignored) {}
        // 自定义黑名单：优先级最高
        if (p.blockCustom() && p.isCustom(pkg)) {
            // This mirrors the custom-blacklist branch of `tick`. When the custom check finds
            // nothing, the general scan below still runs on the same package.
            Scanner.Threat ct = Scanner.checkOne(this, pkg);
            if (ct != null) { handleThreat(ct, true); return; }
        }
        try {
            Scanner.Threat tt = Scanner.checkOne(this, pkg);
            if (tt != null) handleThreat(tt, true);
        } catch (Throwable ignored) {}
    }

    private void handleThreat(Scanner.Threat t, boolean notify) {
        if (t == null || t.pkg == null) return;
        // Without `Sz` readiness nothing can be killed. The block page then shows the reason with
        // a "prompt only" suffix, and the call skips the 6-second debounce, so repeated calls show
        // the page each time.
        if (!Sz.isReady()) {
            // 没授权时降级提示
            if (notify) RescueLauncher.showBlock(this, t.pkg, t.label, t.reason + "（未授权 Shizuku，仅提示）");
            return;
        }
        String key = t.pkg + "|" + t.reason;
        long now = System.currentTimeMillis();
        // The same package and reason within 6000 ms is ignored. A different reason for the same
        // package builds a new key and is handled at once.
        if (key.equals(lastThreatKey) && now - lastThreatAt < 6000) return;
        lastThreatKey = key; lastThreatAt = now;

        Killer.kill(this, t.pkg);
        boolean stillAlive = Killer.isAlive(t.pkg);
        // 顽固则升级：反制无障碍/悬浮窗 + 全量杀
        if (stillAlive && Prefs.get(this).escalateKill()) {
            Killer.clearA11yAndOverlay(this, t.pkg);
            Killer.killAll(this, null, true);
            stillAlive = Killer.isAlive(t.pkg);
        }
        // The notification is refreshed so the block count shown by `buildNoti` updates.
        updateNoti();
        if (notify) {
            RescueLauncher.showBlock(this, t.pkg, t.label,
                    t.reason + (stillAlive ? "（进程顽固，已摘除权限并清理后台）" : "（已强制停止）"));
        }
    }

    // 锁机场景：先强停遮挡窗口所属应用，仍在则升级处理。
    private void handleLock(String ovrPkg, String reason) {
        long now = System.currentTimeMillis();
        // Debounces on the bare package for 5000 ms. It shares `lastThreatKey` with
        // `handleThreat`, whose keys contain "|", so the two never match each other.
        if (ovrPkg.equals(lastThreatKey) && now - lastThreatAt < 5000) return;
        lastThreatKey = ovrPkg; lastThreatAt = now;

        if (!Sz.isReady()) {
            // 未授权时只提示，不动手
            RescueLauncher.showLockBlock(this, ovrPkg,
                    reason + "（未授权 Shizuku，请手动处理）", false);
            return;
        }
        Set<String> ovrSet = new HashSet<>();
        ovrSet.add(ovrPkg);
        Killer.Result r = Killer.kill(this, ovrPkg);
        // Escalation is needed if the app survives the kill or if any overlay is still found. The
        // follow-up `overlayPkg` call can itself run a shell dump that takes up to 6 s.
        boolean overlayStillUp = Killer.isAlive(ovrPkg) || overlayPkg() != null;
        if (overlayStillUp) {
            if (Prefs.get(this).escalateKill()) {
                // `ovrSet` is passed to both escalation calls. Unlike the volume path, which
                // passes null, this gives them the offending package.
                Killer.killA11yHolders(this, ovrSet);
                Killer.killAll(this, ovrSet, true);
            }
            // 清无障碍与悬浮窗权限后再补一杀
            Killer.clearA11yAndOverlay(this, ovrPkg);
            Killer.kill(this, ovrPkg);
        }
        updateNoti();
        // `r.success` reflects only the first kill, not the outcome of the escalation steps.
        RescueLauncher.showLockBlock(this, ovrPkg, reason, r.success);
        try { Prefs.get(this).incLockKills(); } catch (Throwable ignored) {}
    }

    private void checkA11yHijack() {
        Set<String> now = new HashSet<>();
        // If the query fails or throws, `now` is an empty set. The empty-set branch below then
        // keeps the last snapshot and reports nothing, so a failed read cannot make known services
        // new.
        try { now = new HashSet<>(Sz.enabledA11yPackages(this)); } catch (Throwable ignored) {}
        if (!a11yBaselineReady) {
            lastA11ySet = now;
            a11yBaselineReady = true;
            return;
        }
        // 新出现的非白名单无障碍服务 → 先查特征库，未命中也按锁机威胁处理
        if (now.isEmpty()) return;
        // Only packages missing from the previous snapshot are examined. The service's own package
        // and whitelisted ones are skipped.
        for (String p : now) {
            if (p == null || lastA11ySet.contains(p)) continue;
            if (Apps.SELF.equals(p)) continue;
            if (Whitelist.isWhitelisted(this, p)) continue;
            Scanner.Threat t = Scanner.checkOne(this, p);
            // A newly enabled service with no signature match is still handled as a LEVEL_HIGH
            // "lock" threat with score 80. The label falls back to the package name when
            // `Apps.find` returns null.
            if (t == null) {
                Apps.Entry e = Apps.find(this, p);
                t = new Scanner.Threat();
                t.pkg = p; t.label = e == null ? p : e.label; t.app = e;
                t.type = "lock"; t.level = Scanner.LEVEL_HIGH; t.score = 80;
                t.reason = "检测到新的无障碍服务被启用，可劫持返回键与全屏遮挡";
            } else {
                t.reason = "无障碍被启用 · " + t.reason;
            }
            handleThreat(t, true);
        }
        // The snapshot is replaced after the loop, so a package is reported only on the check
        // where it first appears.
        lastA11ySet = now;
    }

    // 全量扫描：把特征命中 / 自定义黑名单中正在运行的 App 强停
    private void scanRunningProcesses() {
        Prefs p = Prefs.get(this);
        Map<String, Integer> running = Apps.runningPids(this);
        if (running.isEmpty()) return;
        for (String pkg : running.keySet()) {
            if (pkg == null) continue;
            if (Apps.SELF.equals(pkg)) continue;
            // Custom entries skip the signature lookup and the whitelist. `sig` is therefore null
            // only when `custom` is true, which keeps `sig.type` and `sig.name` from being read
            // through null.
            boolean custom = p.blockCustom() && p.isCustom(pkg);
            VirusDb.Sig sig = custom ? null : VirusDb.lookup(pkg);
            if (!custom && sig == null) continue;
            if (Whitelist.isWhitelisted(this, pkg) && !custom) continue;
            Scanner.Threat t = new Scanner.Threat();
            Apps.Entry e = Apps.find(this, pkg);
            t.app = e; t.pkg = pkg; t.label = e == null ? pkg : e.label;
            t.type = custom ? "custom" : sig.type; t.level = Scanner.LEVEL_HIGH; t.score = 100;
            t.reason = custom ? "自定义病毒库命中，进程正在后台运行"
                                : "特征库命中（" + sig.name + "），进程正在后台运行";
            // Each hit goes through `handleThreat`, so its 6-second debounce applies. Because the
            // debounce holds only one key, hits on different packages in one scan are all handled.
            handleThreat(t, true);
        }
    }

    // 音量锁机兜底检测：音量被拉到最大持续 12 秒 + 前台应用持有悬浮窗权限
    private void hardVolumeCheck() {
        Prefs p = Prefs.get(this);
        if (am == null) return;
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int cur = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        long now = System.currentTimeMillis();
        // A zero maximum never counts as "at max". Any reading below maximum resets the timer.
        if (cur >= max && max > 0) {
            if (volMaxSince == 0) volMaxSince = now;
        } else volMaxSince = 0;
        // Needs more than 12000 ms at maximum, measured across checks about 3.6 s apart. Music
        // first seen at maximum at t=0 is acted on at about t=14400 if it stays there.
        if (volMaxSince != 0 && now - volMaxSince > 12000 && p.volumeGuard()) {
            String curFg = currentForeground();
            if (curFg != null && !curFg.equals(getPackageName())
                    && !Whitelist.isWhitelisted(this, curFg)
                    && holdsOverlay(curFg)) {
                // The timer is reset before acting, so the next trigger needs another full 12
                // seconds at maximum.
                volMaxSince = 0;
                onVolumeBurst(true);
            }
        }
    }
    // 该应用是否持有悬浮窗权限
    private boolean holdsOverlay(String pkg) {
        // Any failure reads as "no overlay permission", which keeps `hardVolumeCheck` and
        // `onVolumeBurst` from acting.
        try { Apps.Entry e = Apps.find(this, pkg); return e != null && e.hasOverlay; }
        catch (Throwable ignored) { return false; }
    }

    // ================= 音量变化 =================
    private void onVolumeChanged() {
        if (am == null) return;
        int cm = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        int cr = am.getStreamVolume(AudioManager.STREAM_RING);
        int ca = am.getStreamVolume(AudioManager.STREAM_ALARM);
        // A rise on any one of the three streams counts. `lastVol` is updated even when nothing
        // rose, so a later rise is measured against the newest level.
        boolean up = (cm > lastVol[0] || cr > lastVol[1] || ca > lastVol[2]);
        lastVol[0] = cm; lastVol[1] = cr; lastVol[2] = ca;
        if (!up) return;
        Prefs p = Prefs.get(this);
        long now = System.currentTimeMillis();
        volBurst.addLast(now);
        while (!volBurst.isEmpty() && now - volBurst.peekFirst() > p.volWindow()) volBurst.pollFirst();
        // Only the music stream decides "at max"; ring and alarm rises can start a burst but never
        // satisfy this.
        boolean atMax = cm >= am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (volBurst.size() >= p.volCount()) {
            volBurst.clear();
            // The dumps and kills run on the loop thread, not on the main thread that observes.
            bg.post(() -> { try { onVolumeBurst(atMax); } catch (Throwable ignored) {} });
        }
    }
    /**
     * Runs on the loop thread: posted there by `onVolumeChanged` and called by `hardVolumeCheck`.
     * It reads shared state but does not modify the volume fields.
     */
    private void onVolumeBurst(boolean atMax) {
        Prefs p = Prefs.get(this);
        if (!p.protectionOn() || !p.volumeGuard()) return;
        // 仅当音量被拉到最大，且存在全屏遮挡或前台应用持有悬浮窗权限时才处置。
        if (!atMax) { try { Prefs.get(this).incVolEvents(); } catch (Throwable ignored) {} return; }
        boolean suspicious = false;
        String target = null;
        String ovr = overlayPkg();
        String fg = currentForeground();
        // An overlay owner found by `overlayPkg` takes priority. The foreground app is a target
        // only if it holds overlay permission.
        if (ovr != null && !ovr.equals(getPackageName()) && !Whitelist.isWhitelisted(this, ovr)) {
            suspicious = true; target = ovr;
        } else {
            if (fg != null && !fg.equals(getPackageName()) && !Whitelist.isWhitelisted(this, fg)
                    && holdsOverlay(fg)) {
                suspicious = true; target = fg;
            }
        }
        if (suspicious && target != null) {
            // 强停目标，仍存活则升级处理，随后弹出拦截页
            if (Sz.isReady()) {
                Killer.Result r = Killer.kill(this, target);
                // Escalation here passes null to `killA11yHolders` and `killAll`, rather than a
                // set naming the target.
                if (Killer.isAlive(target) && p.escalateKill()) {
                    Killer.killA11yHolders(this, null);
                    Killer.killAll(this, null, true);
                }
                RescueLauncher.showLockBlock(this, target,
                        "音量被强制拉到最大" + (ovr != null ? "且存在全屏遮挡" : ""), r.success);
            } else {
                RescueLauncher.showLockBlock(this, target, "音量被强制拉到最大（未授权 Shizuku，仅提示）", false);
            }
        }
        try { Prefs.get(this).incVolEvents(); } catch (Throwable ignored) {}
        updateNoti();
    }

    // ================= 物理键急救 =================
    private void handleVolumeKey(int keyCode, int repeatCount) {
        Prefs p = Prefs.get(this);
        boolean isUp = keyCode == android.view.KeyEvent.KEYCODE_VOLUME_UP;
        boolean isDown = keyCode == android.view.KeyEvent.KEYCODE_VOLUME_DOWN;
        if (!isUp && !isDown) return;
        // A held key's auto-repeats are no new presses; the hold has its own path, handleVolumeHold.
        if (repeatCount > 0) return;

        // 自定义按键序列——最先判定，命中立即救援。
        long now = System.currentTimeMillis();
        // The window is never below 1500 ms, whatever the preference says.
        long window = Math.max(1500, p.rescueVolWindow());
        // The custom gesture is checked on every up or down key, before the other rescue modes. A
        // match returns before any burst deque is updated.
        if (checkCustomGesture(p, isUp, now)) return;

        boolean bothOn = p.rescueBoth();
        boolean volOn = p.rescueVol();
        if (!bothOn && !volOn) return;

        // 1) 音量上 + 下交替连按
        if (bothOn) {
            // Up and down presses go into separate deques with the same window. Rescue fires when
            // both hold at least `rescueBothCount`. With a count of 2, for example, up, down, up,
            // down inside the window fires on the fourth press, whatever the order.
            java.util.ArrayDeque<Long> self = isUp ? keyUpBurst : keyDownBurst;
            self.addLast(now);
            while (!self.isEmpty() && now - self.peekFirst() > window) self.pollFirst();
            if (keyUpBurst.size() >= p.rescueBothCount()
                    && keyDownBurst.size() >= p.rescueBothCount()) {
                keyUpBurst.clear(); keyDownBurst.clear(); keyBurst.clear();
                triggerRescue("音量上+下交替连按");
                return;
            }
        }
        if (!volOn) return;

        // 2) 仅单键累计连按（可选方向，默认上键）
        if (p.volDownInstead() ? !isDown : !isUp) return;
        keyBurst.addLast(now);
        while (!keyBurst.isEmpty() && now - keyBurst.peekFirst() > window) {
            keyBurst.pollFirst();
        }
        if (keyBurst.size() >= p.rescueVolCount()) {
            // All three deques are cleared so that one run of presses cannot also satisfy another
            // mode right after rescuing.
            keyBurst.clear(); keyUpBurst.clear(); keyDownBurst.clear();
            triggerRescue(p.volDownInstead() ? "连续按音量下键" : "连续按音量上键");
        }
    }

    /**
     * 自定义按键序列——按方向匹配（以 d 开头或含"下"为下键，其余为上键）。
     * 把本次按键方向记入滑动缓冲，缓冲最末 N 个与序列对齐比较。
     */
    private boolean checkCustomGesture(Prefs p, boolean isUp, long now) {
        String gesture = p.customGesture();
        // A null or blank gesture disables matching and clears the buffer, so leftover presses
        // never match a gesture that is set later.
        if (gesture == null) gesture = "";
        gesture = gesture.trim();
        if (gesture.isEmpty()) { gestureBuf.clear(); return false; }
        // 距上次按键超过 5 秒则重置缓冲
        if (now - lastGestureAt > 5000) gestureBuf.clear();
        lastGestureAt = now;

        // Tokens are split on ASCII commas, full-width commas or whitespace. For example, "up, up,
        // down" gives three tokens.
        String[] seq = gesture.split("[,，\\s]+");

        // 缓冲只留最近的按键，用尾部对齐匹配
        gestureBuf.addLast(isUp ? "up" : "down");
        while (gestureBuf.size() > seq.length + 1) gestureBuf.pollFirst();
        if (gestureBuf.size() < seq.length) return false;

        String[] buf = gestureBuf.toArray(new String[0]);
        int off = buf.length - seq.length;
        for (int i = 0; i < seq.length; i++) {
            String want = seq[i].trim().toLowerCase(java.util.Locale.ROOT);
            // A token that starts with "d", or contains 下, means down; any other token means up.
            // So "vol-up", "x" and 上 all match an up press.
            String need = (want.startsWith("d") || want.contains("下")) ? "down" : "up";
            String got = buf[off + i];
            if (got == null || !need.equals(got)) return false;
        }
        // 命中——清干净按键缓冲避免连发
        gestureBuf.clear(); keyBurst.clear(); keyUpBurst.clear(); keyDownBurst.clear();
        triggerRescue("自定义手势 " + gesture);
        return true;
    }

    /**
     * 音量键长按 → 救援；同一方向、按住时长达到阈值，4 秒内只触发一次。
     */
    private long lastHoldAt = 0;
    /**
     * `lastHoldAt` throttles hold-triggered rescues to one per 4000 ms, independent of the
     * press-count modes.
     */
    private void handleVolumeHold(int keyCode, long holdMs) {
        Prefs p = Prefs.get(this);
        if (!p.rescueHold()) return;
        boolean isUp = keyCode == android.view.KeyEvent.KEYCODE_VOLUME_UP;
        boolean isDown = keyCode == android.view.KeyEvent.KEYCODE_VOLUME_DOWN;
        if (p.volDownInstead() ? !isDown : !isUp) return;
        // The hold threshold is never below 800 ms. If the preference says 500, a 600 ms hold is
        // still ignored.
        if (holdMs < Math.max(800, p.rescueHoldMs())) return;
        long now = System.currentTimeMillis();
        if (now - lastHoldAt < 4000) return;
        lastHoldAt = now;
        keyBurst.clear(); keyUpBurst.clear(); keyDownBurst.clear();
        triggerRescue(p.volDownInstead() ? "长按音量下键" : "长按音量上键");
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event == null || event.sensor == null) return;
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;
        try {
            Prefs p = Prefs.get(this);
            if (!p.shakeEnabled()) return;
            // An exponential low-pass filter with alpha 0.8 keeps 80% of the old gravity estimate
            // each sample. Subtracting it leaves the linear acceleration, whose length is compared
            // with the sensitivity threshold.
            float alpha = 0.8f;
            gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
            gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
            gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];
            float dx = event.values[0] - gravity[0];
            float dy = event.values[1] - gravity[1];
            float dz = event.values[2] - gravity[2];
            double mag = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (mag < p.shakeSensitivity()) return;
            long now = System.currentTimeMillis();
            shakes.addLast(now);
            while (!shakes.isEmpty() && now - shakes.peekFirst() > p.shakeWindow()) shakes.pollFirst();
            if (shakes.size() >= p.shakeCount()) {
                shakes.clear();
                bg.post(() -> { try { triggerRescue("连续晃动手机"); } catch (Throwable ignored) {} });
            }
        } catch (Throwable ignored) {}
    }
    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Runs on the loop thread (key, hold and shake paths). It refreshes the notification before
     * doing anything else; RescueLauncher.showRescue counts the rescue.
     */
    private void triggerRescue(String reason) {
        updateNoti();
        // 1) 先杀掉当前最可能的锁机悬浮窗
        try {
            String ovr = overlayPkg();
            // The overlay owner is cleared and killed only when `Sz` is ready and it is not this
            // app. The rescue panel is shown in every case.
            if (ovr != null && !ovr.equals(getPackageName()) && Sz.isReady()) {
                Killer.clearA11yAndOverlay(this, ovr);
                Killer.kill(this, ovr);
            }
        } catch (Throwable ignored) {}
        // 2) 弹出急救面板
        RescueLauncher.showRescue(this, reason);
    }

    /**
     * 取出当前正在遮屏的可疑窗口所属包名。
     * 优先级：
     *   1. XAccessibility 检测到的全屏悬浮窗
     *   2. Shizuku 就绪时解析 `dumpsys window` 文本
     */
    private String overlayPkg() {
        try {
            String pkg = XAccessibility.fullscreenOverlayPkg();
            if (pkg != null) return pkg;
        } catch (Throwable ignored) {}
        if (!Sz.isReady()) return null;
        try {
            // Each dump runs with a 6000 ms limit, and the second command is tried only when the
            // first gives no output. One call may therefore block the loop thread for up to 12
            // seconds.
            String out = Shell.out("dumpsys window windows 2>/dev/null", 6000);
            if (out == null || out.isEmpty()) out = Shell.out("dumpsys window -a 2>/dev/null", 6000);
            if (out == null || out.isEmpty()) return null;
            String[] lines = out.split("\n");
            String curPkg = null;
            boolean curVisible = false, curOverlay = false;
            // The output is parsed as blocks, each starting at a "Window{" line that resets the
            // owner, visibility and type. The dump prints visibility after the type line, so a
            // block matches once both have been seen, in either order.
            for (String l : lines) {
                String line = l.trim();
                // 每个窗口段以 "Window{xxx u0 pkg/Cls}" 开头
                int wi = line.indexOf("Window{");
                if (wi >= 0) {
                    curPkg = pkgOfWindowLine(line.substring(wi));
                    curVisible = false; curOverlay = false;
                    continue;
                }
                if (line.contains("isVisible=true")) curVisible = true;
                // 窗口类型 2038 (TYPE_APPLICATION_OVERLAY) / 2032 (TYPE_ACCESSIBILITY_OVERLAY) 且可见
                if (line.contains("ty=2038") || line.contains("ty=2032")) curOverlay = true;
                // The first visible block of a matching type wins, except when its owner is
                // `com.android.systemui`.
                if (curOverlay && curPkg != null && !curPkg.equals("com.android.systemui") && curVisible) return curPkg;
            }
        } catch (Throwable ignored) {}
        return null;
    }
    /**
     * Takes the text after the first '{', splits it on whitespace and returns the part before '/'
     * of the first token that has one. For example, "Window{ab12 u0 com.example/com.example.Main}"
     * yields "com.example". Candidates that are empty or contain '}' or '=' are skipped.
     */
    private static String pkgOfWindowLine(String wline) {
        try {
            int a = wline.indexOf('{');
            if (a >= 0) wline = wline.substring(a + 1);
            String[] toks = wline.split("\\s+");
            for (String t : toks) {
                int sl = t.indexOf('/');
                if (sl > 0) {
                    String c = t.substring(0, sl).trim();
                    if (c.isEmpty() || c.contains("}") || c.contains("=")) continue;
                    return c;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    // ================= 通知 =================
    private void createChannel() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Low importance, no badge, no lights and no vibration keep the persistent
            // notification quiet. Creating a channel whose ID already exists does not reset any
            // changes the user made to it.
            NotificationChannel ch = new NotificationChannel(CH, "实时防护",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("锁机病毒拦截、隐私防护与救机服务");
            ch.setShowBadge(false);
            ch.enableLights(false);
            ch.enableVibration(false);
            nm.createNotificationChannel(ch);
        } catch (Throwable ignored) {}
    }

    private Notification buildNoti() {
        Prefs p = Prefs.get(this);
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = p.protectionOn() ? "实时防护运行中" : "防护已暂停";
        // The body shows the block count from prefs, the accessibility connection state and
        // whether `Sz` reports permission. `setOnlyAlertOnce` stops repeated `updateNoti` calls
        // from alerting again.
        String body = "已拦截 " + p.statBlocks() + " 次威胁"
                + (XAccessibility.connected() ? " · 无障碍已连接" : " · 无障碍未开启")
                + (Sz.permitted() ? " · Shizuku 已授权" : " · 等待 Shizuku 授权");
        Notification.Builder b = new Notification.Builder(this, CH);
        b.setContentTitle(title).setContentText(body)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentIntent(pi).setOngoing(true)
                .setOnlyAlertOnce(true);
        return b.build();
    }
    private void updateNoti() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Posting with the same `NOTI_ID` replaces the foreground notification in place.
            // Errors are swallowed so that a refresh can never interrupt a kill or rescue path.
            if (nm != null) nm.notify(NOTI_ID, buildNoti());
        } catch (Throwable ignored) {}
    }

    // 查询运行中进程（包名 → pid），失败返回空表
    public static Map<String, Integer> runningMap(Context ctx) {
        // Any failure from `Apps.runningPids` becomes an empty map, so callers never receive an
        // exception or null from this method.
        try { return Apps.runningPids(ctx); } catch (Throwable e) { return new HashMap<>(); }
    }
}
