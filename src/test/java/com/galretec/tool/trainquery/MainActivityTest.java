package com.galretec.tool.trainquery;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.TrainServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The ErrMsg that is expected whenever a call needs the network and none is active.
     */
    static final String NET_MSG = "連線失敗，請確認您的網路是否正常！";
    /**
     * The last URL loaded once start-up has finished; startedUp waits for it.
     */
    static final String RELOAD = "javascript:try{ location.reload(); } catch(err) {};";
    /**
     * Holds a search date and two station names; qryDataOpensResultOnce expects them to be merged
     * into one Args string for the result screen.
     */
    static final String QUERY = "Func:'QryData',PageID:'0',Page:'SearchResult.aspx',Args:'searchdate=2026/12/18',ExtArg:'臺北,新竹'";
    private static boolean serverUp;

    @BeforeClass
    public static void startServer() throws Exception {
        // The static flag lets later calls, including the one in Main2ActivityTest's setup, skip
        // binding the port a second time.
        if (!serverUp)
            TrainServer.start(18089, "stubs/server/trains.txt");
        serverUp = true;
    }

    static String day(int offset) {
        Calendar Cal = Calendar.getInstance();
        Cal.add(Calendar.DATE, offset);
        // Shifts today by offset days and formats it as yyyyMMdd; for example, from 20261218 an
        // offset of 29 gives 20270116, across the month and year change.
        return new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN).format(Cal.getTime());
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 400 polls of 50 ms, about 20 seconds; the assertion after the loop fails the test
        // instead of letting it hang.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Runs the tasks queued on the main thread so that toasts and WebView loads posted
            // from background work take effect.
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    static void offline() {
        Context app = RuntimeEnvironment.getApplication();
        // With a null active network the activity sees no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static String lastUrl(myBaseClass a) {
        return shadowOf(a.m_WebView).getLastLoadedUrl();
    }

    // 以頁面的方式呼叫 APP.Exec，取回 CallBack 收到的結果
    static JSONObject exec(myBaseClass a, String fields) throws Exception {
        a.Exec("{CallBack:'cb'," + fields + "}");
        String url = lastUrl(a);
        // Takes the text between "cb('" and the last "')", then turns each doubled backslash back
        // into one before parsing it as JSON.
        return new JSONObject(url.substring(url.indexOf("cb('") + 4, url.lastIndexOf("')")).replace("\\\\", "\\"));
    }

    static MainActivity start() throws Exception {
        return startedUp(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    // 等背景的離線資料下載與 head.js 完成
    static MainActivity startedUp(MainActivity a) throws Exception {
        // Start-up is complete once the last of the 30 days (day 29) is recorded as LastDataDate
        // and the page has been told to reload.
        waitFor(() -> day(29).equals(a.GetAPPData("LastDataDate", "")) && RELOAD.equals(lastUrl(a)));
        return a;
    }

    @Test
    public void startShowsMenuWithBridge() {
        // Going offline first means no download is waited for; the menu page and the APP bridge
        // still come from creation alone.
        offline();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("file:///android_asset/menu.html", lastUrl(a));
        assertSame(a, shadowOf(a.m_WebView).getJavascriptInterface("APP"));
    }

    @Test
    public void startFetchesDaysAndDeletesExpired() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // LastUpd four days back, with empty files for days -4 to 0, sets up four expired files
        // and one current file.
        app.getSharedPreferences("TrainCfg", Context.MODE_PRIVATE).edit().putString("LastUpd", day(-4)).commit();
        File dir = app.getFilesDir();
        for (int i = -4; i <= 0; i++)
            new FileOutputStream(new File(dir, day(i) + ".json")).close();
        MainActivity a = start();
        for (int i = -4; i < 0; i++)
            assertFalse(new File(dir, day(i) + ".json").exists());
        for (int i = 0; i < 30; i++)
            assertTrue(new File(dir, day(i) + ".json").exists());
        assertEquals(0, new File(dir, day(0) + ".json").length());
        assertTrue(new String(Files.readAllBytes(new File(dir, day(29) + ".json").toPath()), UTF_8).startsWith("{\"TrainInfos\":[{\"Train\":\"111\""));
        assertEquals(day(0), a.GetAPPData("LastUpd", ""));
    }

    @Test
    public void startSavesInlineHeadScripts() throws Exception {
        MainActivity a = start();
        String js = new String(Files.readAllBytes(new File(a.getFilesDir(), "head.js").toPath()), UTF_8);
        assertTrue(js, js.startsWith("var TRStation = [{\"Code\":\"1000\",\"Name\":\"臺北\"}"));
        // Only the inline script of head.aspx is saved; the external script tag is dropped.
        assertFalse(js.contains("common.js"));
        // head.aspx 取不到時保留原有的 head.js
        System.setProperty("http.proxyPort", "18091");
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            // A failed fetch changes nothing to wait for, so a fixed sleep gives the background
            // work time to end.
            Thread.sleep(1000);
        } finally {
            System.setProperty("http.proxyPort", "18089");
        }
        assertEquals(js, new String(Files.readAllBytes(new File(a.getFilesDir(), "head.js").toPath()), UTF_8));
    }

    @Test
    public void execReportsBadTextAndUndeclaredFunc() throws Exception {
        MainActivity a = start();
        // Text that is not JSON leaves the page at the reload URL, which shows no callback was
        // made.
        a.Exec("not json");
        assertEquals(RELOAD, lastUrl(a));
        // Offline_Date is not declared on MainActivity, so the call fails with this ErrMsg; the
        // toast naming NoSuchMethodException appears only after the looper runs.
        assertEquals("執行 Offline_Date 失敗！", exec(a, "Func:'Offline_Date'").getString("ErrMsg"));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("NoSuchMethodException"));
    }

    @Test
    public void chkNetOnlineAndOffline() throws Exception {
        MainActivity a = start();
        assertEquals("", exec(a, "Func:'ChkNet'").getString("ErrMsg"));
        offline();
        assertEquals(NET_MSG, exec(a, "Func:'ChkNet'").getString("ErrMsg"));
    }

    @Test
    public void loadPageOpensUrl() throws Exception {
        MainActivity a = start();
        String page = "URL:'http://twtraffic.tra.gov.tw/twrail/mobile/StationList.aspx'";
        a.Exec("{Func:'LoadPage'," + page + "}");
        assertEquals("http://twtraffic.tra.gov.tw/twrail/mobile/StationList.aspx", lastUrl(a));
        // LoadPage loads the given URL and removes the APP bridge for that page.
        assertNull(shadowOf(a.m_WebView).getJavascriptInterface("APP"));
        offline();
        assertEquals(NET_MSG, exec(a, "Func:'LoadPage'," + page).getString("ErrMsg"));
    }

    @Test
    public void qryDataOpensResultOnce() throws Exception {
        MainActivity a = start();
        ShadowActivity screen = shadowOf(a);
        // The same query is sent twice at once, but exactly one result screen may start; the 500
        // ms pause lets a late second start appear if there were one.
        a.Exec("{" + QUERY + "}");
        a.Exec("{" + QUERY + "}");
        waitFor(() -> screen.peekNextStartedActivity() != null);
        Intent result = screen.getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), result.getComponent().getClassName());
        assertEquals("0", result.getStringExtra("PageID"));
        // Station names are percent-encoded as UTF-8 and appended as searchtext after the date.
        assertEquals("searchdate=2026/12/18&searchtext=%E8%87%BA%E5%8C%97,%E6%96%B0%E7%AB%B9", result.getStringExtra("Args"));
        String data = result.getStringExtra("Data");
        // The result HTML must name both stations and list train 1131 but not train 114.
        assertTrue(data, data.contains("臺北 → 新竹") && data.contains("<td>1131</td>") && !data.contains("<td>114</td>"));
        Thread.sleep(500);
        assertNull(screen.getNextStartedActivity());

        a.Exec("{Func:'QryData',Page:'Missing.aspx'}");
        waitFor(() -> "連線失敗，請稍後再試！".equals(ShadowToast.getTextOfLatestToast()));
        offline();
        assertEquals(NET_MSG, exec(a, QUERY).getString("ErrMsg"));
    }

    @Test
    public void qryOfflineOpensOfflinePage() throws Exception {
        MainActivity a = start();
        a.Exec("{Func:'Qry_Offline'}");
        // Qry_Offline starts the offline screen at once, so no waitFor is needed.
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), page.getComponent().getClassName());
        assertEquals("7", page.getStringExtra("PageID"));
    }

    @Test
    public void appDataKeptAndReadBack() throws Exception {
        MainActivity a = start();
        exec(a, "Func:'SetAPPData',key:'Day',value:'20261218'");
        assertEquals("20261218", exec(a, "Func:'GetAPPData',key:'Day'").getString("value"));
        exec(a, "Func:'SetAPPData',key:'LastQry',value:'{\"From\":\"臺北\"}'");
        assertEquals("臺北", exec(a, "Func:'GetAPPData',kind:'JSON',key:'LastQry'").getJSONObject("value").getString("From"));
        // The kind is matched without regard to case, and a stored value that is not a JSON object
        // comes back as an empty object.
        assertEquals(0, exec(a, "Func:'GetAPPData',kind:'json',key:'Day'").getJSONObject("value").length());
    }
}
