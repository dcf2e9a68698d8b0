/*
 * Pins down how NorviRo behaves under Robolectric. Release can be called more than once, and
 * preset results reach the listener through the Looper of the thread that built the object. Events
 * for a collected object are dropped, and startTvWithChannel builds the Live TV intent. The other
 * tests store settings, panel, HDCP, TrustZone, audio and board values and read them back by the
 * same key or index. Asynchronous results are awaited with idleUntil, which drains the main looper
 * between short sleeps.
 */
package com.norviro.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.tv.TvContract;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NorviRoTest {
    private final NorviRo tv = new NorviRo();
    /**
     * Holds the preset result code, or -1 until the listener writes one; tests wait on it
     * changing.
     */
    private int ret = -1;

    /** Idles the main looper until done, as the stand-in posts from a thread of its own. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Checks before each turn, so it returns at once if already done; gives up silently after
        // 500 tries of 10 ms, about five seconds, so callers must assert the condition themselves.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void connectAndRelease() {
        // A second release must not throw, and a preset started after release is refused with
        // false.
        tv.release();
        tv.release();
        assertFalse(tv.norviRo_tv050_StartSatellitePresetChannel("E0 10 38 F3"));
    }

    @Test
    public void satellitePresetEndsWithListener() throws Exception {
        // Stores -2 if the callback names some other NorviRo, so the expected 4 proves both the
        // sender and the code.
        tv.setOnDVBSPresetListener((t, r) -> ret = t == tv ? r : -2);
        assertTrue(tv.norviRo_tv050_StartSatellitePresetChannel("E0 10 38 F3"));
        idleUntil(() -> ret != -1);
        assertEquals(4, ret);
    }

    @Test
    public void presetOfNoDiseqcHexReachesHandlerButNoListener() throws Exception {
        tv.setOnDVBSPresetListener((t, r) -> ret = r);
        tv.norviRo_tv050_StartSatellitePresetChannel("no hex");
        // The handler's work is seen only through its log line with arg1 1, since no listener call
        // is expected for this input.
        BooleanSupplier handled = () -> ShadowLog.getLogsForTag("norviro.system").stream()
                .anyMatch(log -> log.msg.startsWith("msg.arg1:1 "));
        idleUntil(handled);
        assertTrue(handled.getAsBoolean());
        assertEquals(-1, ret);
    }

    @Test
    public void eventOfCollectedNorviRoIsDropped() {
        // An empty weak reference stands for a NorviRo already collected; the event is dropped, so
        // nothing is queued and the main looper stays idle.
        NorviRo.postEventFromNative(new WeakReference<NorviRo>(null), 0, 0, 4, null);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void eventsComeOnTheLooperThreadThatMadeTheNorviRo() throws Exception {
        HandlerThread thread = new HandlerThread("tv");
        thread.start();
        NorviRo[] own = new NorviRo[1];
        Thread[] called = new Thread[1];
        // The NorviRo is built on the handler thread, so its events must be delivered on that
        // thread, which the listener records.
        new Handler(thread.getLooper()).post(() -> {
            own[0] = new NorviRo();
            own[0].setOnDVBSPresetListener((t, r) -> called[0] = Thread.currentThread());
            own[0].norviRo_tv050_StartSatellitePresetChannel("E0");
        });
        idleUntil(() -> called[0] != null);
        assertSame(thread, called[0]);
    }

    @Test
    public void startTvOpensPassthroughOrChannelList() {
        Application app = RuntimeEnvironment.getApplication();
        // With -1 the hdmi1 id gives a passthrough channel URI; with type 2 the dtv id gives that
        // input's channel list URI, the type as the input_type extra, and a fresh task for the TV
        // main activity.
        tv.startTvWithChannel(app, "hdmi1", -1);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(TvContract.buildChannelUriForPassthroughInput("hdmi1"), i.getData());
        tv.startTvWithChannel(app, "dtv", 2);
        i = shadowOf(app).getNextStartedActivity();
        assertEquals(TvContract.buildChannelsUriForInput("dtv"), i.getData());
        assertEquals(2, i.getIntExtra("input_type", 0));
        assertEquals("com.android.tv/.MainActivity", i.getComponent().flattenToShortString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, i.getFlags());
    }

    @Test
    public void dumpTsWritesIntoTheFolderGiven() throws Exception {
        File dir = Files.createTempDirectory("ts").toFile();
        assertTrue(tv.norviRo_tv001_DumpTS(dir.getPath(), "dump.ts"));
        // The byte at offset 188 must be 0x47, so the dump holds more than 188 bytes; a folder
        // that does not exist gives false.
        assertEquals(0x47, Files.readAllBytes(new File(dir, "dump.ts").toPath())[188]);
        assertFalse(tv.norviRo_tv001_DumpTS(dir + "/none", "dump.ts"));
    }

    @Test
    public void boardSettingsByKey() {
        assertTrue(tv.norviRo_tv001_SetValueString("country", "DE"));
        // The same key keeps a string and an int apart: setting the int leaves the string, as both
        // reads below show.
        tv.norviRo_tv001_SetValueInt("country", 49);
        tv.norviRo_tv001_SetValueIntParam("picture", "brightness", 50);
        assertEquals("DE", tv.norviRo_tv001_GetValueString("country"));
        assertEquals(49, tv.norviRo_tv001_GetValueInt("country"));
        assertEquals(50, tv.norviRo_tv001_GetValueIntParam("picture", "brightness"));
    }

    @Test
    public void panelConfigByInitType() {
        tv.norviRo_tv001_SetPanelConfig(1, 60);
        assertEquals(60, tv.norviRo_tv001_GetPanelConfig(1));
    }

    @Test
    public void hdcpSerialNumbersKeptApartForHdmi1And2() {
        // The boolean picks one of two slots, so each serial number is read back only through its
        // own flag.
        tv.norviRo_tv001_SetHdcpKeySerialNumber("H14", false);
        tv.norviRo_tv001_SetHdcpKeySerialNumber("H22", true);
        assertEquals("H14", tv.norviRo_tv001_GetHdcpKeySerialNumber(false));
        assertEquals("H22", tv.norviRo_tv001_GetHdcpKeySerialNumber(true));
    }

    @Test
    public void trustZoneKeysBurnFromFileAndSerialByType() throws Exception {
        File key = File.createTempFile("key", ".bin");
        Files.write(key.toPath(), new byte[] {1});
        assertTrue(tv.norviRo_tv001_BurnTrustZoneKeys(1, key.getPath()));
        // Burning succeeds from an existing one-byte file and fails when the path does not exist.
        assertFalse(tv.norviRo_tv001_BurnTrustZoneKeys(1, key + ".missing"));
        tv.norviRo_tv001_SetTrustZoneKeysSerialNumber(1, "TZ1");
        assertEquals("TZ1", tv.norviRo_tv001_GetTrustZoneKeysSerialNumber(1));
    }

    @Test
    public void factoryAudio() {
        assertTrue(tv.norviRo_tv001_SetFactoryDigitalAudioOutVolume(30));
        // The prescale is stored per index and read back through index 0.
        tv.norviRo_tv001_SetFactorySpdifVolumePreScale(0, 7);
        assertEquals(7, tv.norviRo_tv001_GetFactorySpdifVolumePreScale(0));
        assertTrue(tv.norviRo_tv001_SetFactorySoundChannelMute(true, 1));
    }

    @Test
    public void boardHardware() {
        assertTrue(tv.norviRo_tv001_ResetUartPinmuxSettingValueFromConfig());
        assertTrue(tv.norviRo_tv001_GoogleLedInitDeinit(true));
        assertTrue(tv.norviRo_tv001_IsBoardWithGoogleLed());
        assertTrue(tv.norviRo_tv056_SyncColorTempOneToAllSrc());
    }
}
