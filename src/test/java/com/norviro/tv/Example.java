/*
 * Walks through a typical NorviRo session under Robolectric: store a country and a panel value and
 * read them back, start a satellite preset and wait on the main looper for its result, then ask
 * for live TV on the hdmi1 input, print the started activity and release.
 */
package com.norviro.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What a TV app does with NorviRo: mvn -q test -Dtest=Example */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * -1 means no preset result has arrived yet; the wait below loops until the listener replaces
     * it.
     */
    private int ret = -1;

    @Test
    public void run() throws InterruptedException {
        NorviRo tv = new NorviRo();
        tv.norviRo_tv001_SetValueString("country", "DE");
        tv.norviRo_tv001_SetPanelConfig(0, 60);
        System.out.println("country " + tv.norviRo_tv001_GetValueString("country")
                + ", panel " + tv.norviRo_tv001_GetPanelConfig(0));
        tv.setOnDVBSPresetListener((t, r) -> ret = r);
        tv.norviRo_tv050_StartSatellitePresetChannel("E0 10 38 F3");
        NorviRoTest.idleUntil(() -> ret != -1);
        System.out.println("preset done, ret " + ret);
        Application app = RuntimeEnvironment.getApplication();
        tv.startTvWithChannel(app, "hdmi1", -1);
        System.out.println("Live TV: " + shadowOf(app).getNextStartedActivity());
        tv.release();
    }
}
