/*
 * Checks the common query string that Agent builds from app and device data: the keyfrom prefix,
 * the model, the vendor, the screen size from the display metrics and the stored id. A second
 * Agent, built after the model changes, must clean the new model name and reuse the first id.
 */
package com.youdao.calculator.agent;

import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AgentTest {

    @Test
    public void commonInfoDescribesAppAndDeviceWithOneStoredId() {
        Agent agent = Env.agent();
        DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        String info = agent.getCommonInfo();
        assertTrue(info, info.startsWith("&keyfrom=calculator.1.2.0.android&model="));
        assertTrue(info, info.contains("&vendor=xiaomi&screen=" + dm.widthPixels + "x" + dm.heightPixels));
        assertTrue(info, info.contains("&imei=" + agent.imei()));

        // Spaces become underscores and the parentheses are dropped, so "Pixel 3 (XL)" turns into
        // Pixel_3_XL.
        ShadowBuild.setModel("Pixel 3 (XL)");
        Agent second = new Agent(RuntimeEnvironment.getApplication());
        assertTrue(second.getCommonInfo(), second.getCommonInfo().contains("&model=Pixel_3_XL&"));
        // The id is read back from storage rather than made again.
        assertEquals(agent.imei(), second.imei());
    }
}
