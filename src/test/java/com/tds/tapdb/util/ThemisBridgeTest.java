/*
 * Tests ThemisBridge against the Themis class on the classpath, which logs each call under the tag
 * "Themis"; the log lines show which host, fields and reports reached it. setEnabled is static, so
 * the @After method turns it back on for the next test.
 */
package com.tds.tapdb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tds.tapdb.sdk.Region;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThemisBridgeTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Leaves only this test's Themis lines, so indices start at 0.
        ShadowLog.clear();
    }

    @After
    public void enableAgain() {
        ThemisBridge.setEnabled(true);
    }

    private static List<String> themisLines() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Themis")) {
            lines.add(item.msg);
        }
        return lines;
    }

    private static String lastReport() {
        // A probe report's line carries every custom field then set, which is how the tests read
        // fields back.
        ThemisBridge.reportCustomException("Probe", "probe", "", false);
        List<String> lines = themisLines();
        return lines.get(lines.size() - 1);
    }

    @Test
    public void initStartsThemisForTheRegionAndSendsTheDeviceId() {
        String deviceId = DeviceHelper.getDeviceId(context);
        ThemisBridge.initThemisWithDevice(context, "app-1", Region.CN);
        // CN maps to this host and port and the appId becomes gameId; the device id from
        // DeviceHelper rides along as a field.
        assertEquals("initAll host=te.tapdb.net port=19100 gameId=app-1", themisLines().get(0));
        assertTrue(lastReport().contains("device_id=" + deviceId));

        ThemisBridge.initThemisWithDevice(context, "app-2", null);
        assertTrue(themisLines().contains("initAll host=te.tapdb.ap-sg.tapapis.com port=19100 gameId=app-2"));
        // A second init reuses the stored id.
        assertEquals(deviceId, DeviceHelper.getDeviceId(context));

        ShadowLog.clear();
        ThemisBridge.initThemisWithDevice(context, "", Region.CN);
        // An empty appId makes no Themis call.
        assertTrue(themisLines().isEmpty());
    }

    @Test
    public void customFieldsFromJsonAndPlayerInfo() throws Exception {
        JSONObject fields = new JSONObject().put("level", 7).put("server", "s1");
        ThemisBridge.addCustomFieldsFromJson(fields);
        ThemisBridge.setPlayerInfo("{\"id\":1}");
        // An empty value must not reach Themis, whose addCustomField here would drop the key; the
        // earlier player info survives.
        ThemisBridge.setPlayerInfo("");
        String report = lastReport();
        assertTrue(report, report.contains("level=7") && report.contains("server=s1") && report.contains("playerinfo={\"id\":1}"));

        ThemisBridge.clearCustomFieldsFromJson(fields);
        // Clearing removes each key of the JSON and the named field.
        ThemisBridge.clearCustomField("playerinfo");
        String cleared = lastReport();
        assertTrue(cleared, !cleared.contains("level") && !cleared.contains("server") && !cleared.contains("playerinfo"));
    }

    @Test
    public void reportsReachThemisUnlessDisabled() {
        assertTrue(ThemisBridge.isThemisAvailable());
        ThemisBridge.enableDebugMode(true);
        ThemisBridge.reportUnityException("NullReference", "boom", "at Foo", 1, false);
        ThemisBridge.reportCustomException("Custom", "bad state", "at Bar", false);
        List<String> lines = themisLines();
        // Lines come in call order, debug mode first.
        assertEquals("EnableDebugMode true", lines.get(0));
        assertTrue(lines.get(1).startsWith("UnityReportException") && lines.get(1).contains("name=NullReference message=boom"));
        assertTrue(lines.get(2).startsWith("ReportCustomException") && lines.get(2).contains("name=Custom message=bad state"));

        ThemisBridge.setEnabled(false);
        ShadowLog.clear();
        // While disabled, init, debug mode and reports all skip Themis.
        ThemisBridge.initThemisWithDevice(context, "app-3", Region.CN);
        ThemisBridge.enableDebugMode(false);
        ThemisBridge.reportCustomException("Custom", "ignored", "", false);
        assertTrue(themisLines().isEmpty());
    }
}
