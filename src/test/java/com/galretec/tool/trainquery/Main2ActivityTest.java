package com.galretec.tool.trainquery;

import static com.galretec.tool.trainquery.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Main2ActivityTest {
    @BeforeClass
    public static void server() throws Exception {
        // Uses the same flag-guarded start as MainActivityTest, so the server is started only when
        // that flag is not yet set.
        startServer();
    }

    static Main2Activity open(String PageID) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main2Activity.class)
                .putExtra("PageID", PageID).putExtra("Page", "SearchResult.aspx").putExtra("Data", "<p>111</p>");
        // setup() runs create, start and resume, so onCreate has already loaded the page when the
        // activity is returned.
        return Robolectric.buildActivity(Main2Activity.class, intent).setup().get();
    }

    @Test
    public void showsResultOrOfflinePage() {
        Main2Activity result = open("0"), page = open("7");
        // The result page gets its HTML through loadDataWithBaseURL and has no APP bridge, while
        // the offline page loads the asset URL with the activity registered as APP.
        assertEquals("<p>111</p>", shadowOf(result.m_WebView).getLastLoadDataWithBaseURL().data);
        assertNull(shadowOf(result.m_WebView).getJavascriptInterface("APP"));
        assertEquals("file:///android_asset/offline.html", lastUrl(page));
        assertSame(page, shadowOf(page.m_WebView).getJavascriptInterface("APP"));
    }

    @Test
    public void offlineDatesFromTodayOrLastUpd() throws Exception {
        Main2Activity a = open("7");
        JSONArray dates = exec(a, "Func:'Offline_Date'").getJSONArray("Date");
        assertEquals(30, dates.length());
        assertEquals(day(0), dates.get(0));
        assertEquals(day(29), dates.get(29));
        // With LastUpd three days back and no network, the list starts at that stored day instead
        // of today; for example, on 20261218 the first entry is 20261215.
        a.SetAPPData("LastUpd", day(-3));
        offline();
        assertEquals(day(-3), exec(a, "Func:'Offline_Date'").getJSONArray("Date").get(0));
    }

    @Test
    public void checkDataFetchesMissingDay() throws Exception {
        Main2Activity a = open("7");
        String check = "Func:'Offline_CheckData',Date:'" + day(3) + "'";
        // Each test gets fresh app storage, so day 3 has no file at first and the answer is "N";
        // the fetch that follows is seen through LastDataDate.
        assertEquals("N", exec(a, check).getString("Ret"));
        waitFor(() -> day(3).equals(a.GetAPPData("LastDataDate", "")));
        assertEquals("Y", exec(a, check).getString("Ret"));
    }

    @Test
    public void downloadFetchesAllDays() throws Exception {
        Main2Activity a = open("7");
        exec(a, "Func:'Download_TrainData'");
        // The toast names day 29, the last of the 30 days, so it appears only after the whole
        // download finishes.
        waitFor(() -> ("火車時刻已更新至日期 " + day(29)).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(day(0), a.GetAPPData("LastUpd", ""));
        for (int i = 0; i < 30; i++)
            assertTrue(new File(a.getFilesDir(), day(i) + ".json").exists());
    }

    @Test
    public void unzipSkipsEntryOutsideFilesDirAndDropsBrokenDownload() throws Exception {
        // The app's HTTP requests go through the JVM proxy setting, so pointing http.proxyPort at
        // 18090 sends them to this server instead.
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 18090), 0);
        bad.createContext("/", ex -> {
            // A path containing 2030 gets a complete zip that first holds an entry named
            // "../escaped.json"; any other date gets only the first half of a valid zip.
            boolean escape = ex.getRequestURI().getPath().contains("2030");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                if (escape)
                    zip.putNextEntry(new ZipEntry("../escaped.json"));
                zip.putNextEntry(new ZipEntry(escape ? "20300101.json" : day(0) + ".json"));
                // Random bytes barely compress, so the entry stays near 20000 bytes and cutting
                // the zip in half ends the stream inside the entry's data.
                byte[] data = new byte[20000];
                new Random().nextBytes(data);
                zip.write(data);
            }
            // 其他日期：下載到一半連線中斷
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(out.toByteArray(), 0, escape ? out.size() : out.size() / 2);
            ex.close();
        });
        bad.start();
        System.setProperty("http.proxyPort", "18090");
        try {
            Main2Activity a = open("7");
            exec(a, "Func:'Offline_CheckData',Date:'20300101'");
            waitFor(() -> "20300101".equals(a.GetAPPData("LastDataDate", "")));
            assertTrue(new File(a.getFilesDir(), "20300101.json").exists());
            // The entry that climbs out of the files folder must not show up in its parent folder.
            assertFalse(new File(a.getFilesDir().getParentFile(), "escaped.json").exists());
            exec(a, "Func:'Download_TrainData'");
            waitFor(() -> "連線失敗，請稍後再試！".equals(ShadowToast.getTextOfLatestToast()));
            // The cut-off download must show the failure toast and leave no partial file for
            // today.
            assertFalse(new File(a.getFilesDir(), day(0) + ".json").exists());
        } finally {
            System.setProperty("http.proxyPort", "18089");
            bad.stop(0);
        }
    }
}
