/*
 * Base activity that hosts a WebView whose bundled pages call into Java through the APP JavaScript
 * bridge. Exec parses a JSON request, reflectively invokes the named one-argument method and hands
 * its JSONObject result to a named JavaScript callback via LoadURL. Offline timetables are kept as
 * one JSON file per yyyyMMdd day in the private files directory; they arrive as per-day zip
 * archives downloaded by a chain of background threads. Settings such as LastUpd and LastDataDate
 * are strings in the TrainCfg SharedPreferences. Remote queries fetch a page with Jsoup and pass
 * the HTML to Main2Activity.
 */
package com.galretec.tool.trainquery;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class myBaseClass extends AppCompatActivity {
    /**
     * Set only by Init; LoadURL and the Exec callbacks dereference it, so Init must run before
     * them.
     */
    public WebView m_WebView;
    /**
     * Created with the activity on the main thread, so ShowNote can post toasts there from worker
     * threads.
     */
    public Handler mHandler = new Handler();

    /**
     * Keeps QryData to one remote query at a time; the query's worker thread clears it when it
     * finishes.
     */
    private boolean m_QryFlag = false;
    /**
     * Length of the offline window: Offline_Date returns this many consecutive days and
     * Delete_TrainData_History scans this many.
     */
    private int m_MaxDataDay = 30;

    // ----- 初始化 -----
    protected void Init(String iURL) {
        // ---------- AdView資訊產生 ----------
        AdView m_AdView = findViewById(R.id.ADView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Load default banner ad
        m_AdView.loadAd(adRequest);
        m_AdView.bringToFront();

        // ---------- WebView設定 ----------
        m_WebView = findViewById(R.id.webview);
        WebSettings m_WebSetting = m_WebView.getSettings();
        m_WebSetting.setJavaScriptEnabled(true);
        // Together with LOAD_NO_CACHE, each load reads pages afresh instead of from the WebView
        // cache.
        m_WebSetting.setAppCacheEnabled(false);
        m_WebSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // This setting exists only from API 16; it lets file pages load other file URLs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            m_WebSetting.setAllowFileAccessFromFileURLs(true);

        // JavaScriptInterface類別指定成APP，JavaScript則可以直接用APP.***()的方式呼叫自定的方法
        if (iURL != null && iURL.startsWith("file:///android_asset/"))
            m_WebView.addJavascriptInterface(this, "APP");

        // 用於設定網頁顯示時的進度
        m_WebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
            }
        });

        // 刷新網頁
        if (iURL != null && iURL != "")
            m_WebView.loadUrl(iURL);
    }

    // 取得app私人路徑
    protected String GetPrivatePathURL(String file) {
        return "file://" + GetPrivatePath(file);
    }

    protected String GetPrivatePath(String file) {
        // getDir("") returns the app_ directory under the data directory. Cutting after its last
        // slash and appending files/ gives the same folder openFileOutput writes to; for example,
        // .../app_ becomes .../files/head.js.
        String filesDir = getDir("", Context.MODE_PRIVATE).getPath();
        return filesDir.substring(0, filesDir.lastIndexOf("/") + 1) + "files/" + file;
    }

    // ===== 顯示訊息 =====
    protected void ShowNote(final String Message) {
        // Toasts need a looper thread, so the post lets background threads call this.
        mHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), Message, Toast.LENGTH_LONG).show();
            }
        });
    }

    // ===== 檢查網路連線 =====
    protected JSONObject ChkNet(JSONObject Data) throws Exception {
        // Bridge form of the check: an empty ErrMsg means a network is available.
        JSONObject Ret = new JSONObject();

        if (ChkNet())
            Ret.put("ErrMsg", "");
        else
            Ret.put("ErrMsg", "連線失敗，請確認您的網路是否正常！");

        return Ret;
    }

    protected boolean ChkNet() {
        return ChkNet(true);
    }

    protected boolean ChkNet(boolean ShowMsg) {
        boolean flag = false;
        ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conManager.getActiveNetworkInfo();
        // This tests only that an active network is reported available, not that any server
        // answers.
        if (netInfo != null && netInfo.isAvailable())
            flag = true;
        else {
            if (ShowMsg)
                ShowNote("連線失敗，請確認您的網路是否正常！");
        }
        return flag;
    }

    // 取出JSONObject內的變數
    protected String JSON_GetData(JSONObject Data, String Name) {
        String Ret;
        try {
            // A missing key yields an empty string instead of an exception, so callers can test
            // isEmpty.
            Ret = Data.getString(Name);
        } catch (JSONException e) {
            Ret = "";
        }
        return Ret;
    }

    // 從JSON中取得參數，開啟網頁
    protected JSONObject LoadPage(JSONObject Data) throws Exception {
        JSONObject Ret = new JSONObject();

        if (ChkNet()) {
            // A non-empty Args makes LoadURL send a POST instead of a GET.
            LoadURL(JSON_GetData(Data, "URL"), JSON_GetData(Data, "Args"));
            Ret.put("ErrMsg", "");
        } else
            Ret.put("ErrMsg", "連線失敗，請確認您的網路是否正常！");

        return Ret;
    }

    // 開啟網頁
    protected void LoadURL(final String URL, final String Args) {
        // WebView calls must run on the UI thread, and callers here include bridge and worker
        // threads.
        runOnUiThread(new Runnable() {
            public void run() {
                // 外部網頁不開放APP介面
                if (!URL.startsWith("javascript:") && !URL.startsWith("file:///android_asset/"))
                    m_WebView.removeJavascriptInterface("APP");
                // Args is sent as the POST body in the platform default charset.
                if (Args.isEmpty())
                    m_WebView.loadUrl(URL);
                else
                    m_WebView.postUrl(URL, Args.getBytes());
            }
        });
    }

    // ----- 取得要離線的資料 -----
    protected String[] Offline_Date() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
        Calendar Cal = Calendar.getInstance();
        // Online, the window starts today. Offline, it starts at LastUpd, so it matches the files
        // fetched last time; an empty or unparseable LastUpd falls back to today.
        if (ChkNet(false))
            Cal.setTime(new Date());
        else {
            try {
                Cal.setTime(sdf.parse(GetAPPData("LastUpd", "")));
            } catch (ParseException e) {
                Cal.setTime(new Date());
            }
        }

        // With 30 days, index 0 is the start day and index 29 is 29 days later; Calendar.add rolls
        // over month and year ends.
        String[] DateAry = new String[m_MaxDataDay];
        for (int i = 0; i < m_MaxDataDay; i++) {
            DateAry[i] = sdf.format(Cal.getTime());
            Cal.add(Calendar.DATE, 1);
        }

        return DateAry;
    }

    // 取得離線日期
    protected JSONObject Offline_Date(JSONObject Data) throws Exception {
        JSONObject Ret = new JSONObject();

        String[] DateAry = Offline_Date();
        JSONArray JAry = new JSONArray();
        for (int i = 0; i < DateAry.length; i++)
            JAry.put(DateAry[i]);
        Ret.put("Date", JAry);

        return Ret;
    }

    // ----- 查詢該天時刻表是否已下載 -----
    protected JSONObject Offline_CheckData(JSONObject Data) throws Exception {
        JSONObject Ret = new JSONObject();
        String Date = JSON_GetData(Data, "Date").trim();

        // The date is trimmed before building the file name.
        File tmpFile = new File(GetPrivatePath(Date + ".json"));
        if (tmpFile.exists())
            Ret.put("Ret", "Y");
        else {
            // Starts a one-day download in the background and answers N at once, so the caller
            // sees N even if that download then succeeds.
            Download_TrainData(Date, Date, false);
            Ret.put("Ret", "N");
        }

        return Ret;
    }

    // ----- 測試搜尋字串是否為數字 -----
    public static boolean isNumeric(String str) {
        boolean flag = false;
        try {
            // Anything Double accepts passes, including signs, decimals and exponents; this is why
            // the caller also checks for 8 characters.
            Double.parseDouble(str);
            flag = true;
        } catch (NumberFormatException e) {
        }
        return flag;
    }

    // ----- 清除過期的資料 -----
    protected void Delete_TrainData_History() {
        final String LastUpd = GetAPPData("LastUpd", "");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs only when LastUpd has 8 characters and parses as a number.
                if (LastUpd.length() == 8 && isNumeric(LastUpd)) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
                    Calendar Cal = Calendar.getInstance();
                    Cal.setTime(new Date());
                    String CDate = sdf.format(Cal.getTime());
                    try {
                        Cal.setTime(sdf.parse(LastUpd));
                    } catch (ParseException e) {
                        Cal.setTime(new Date());
                    }

                    String tmpDate;
                    for (int i = 0; i < m_MaxDataDay; i++) {
                        tmpDate = sdf.format(Cal.getTime());
                        // yyyyMMdd strings sort in date order, so a smaller string is a day before
                        // today. If LastUpd is three days back, the first three passes delete
                        // those files and advance the calendar. Once the calendar reaches today it
                        // stops advancing, and the remaining passes do nothing.
                        if (tmpDate.compareTo(CDate) < 0) {
                            File tmpFile = new File(GetPrivatePath(tmpDate + ".json"));
                            if (tmpFile.exists())
                                tmpFile.delete();
                            Cal.add(Calendar.DATE, 1);
                        }
                    }
                }
            }
        }).start();
    }

    // ----- 下載火車時刻表 -----
    protected void Download_TrainData(final String SDate, final String EDate, final boolean ShowMsg) {
        // An empty start date or no network stops the chain; a toast appears only in interactive
        // mode.
        if (!SDate.isEmpty() && ChkNet(ShowMsg)) {
            new Thread(new Runnable() {
                public void run() {//thread to download database
                    byte[] buf = new byte[2048];
                    try {
                        File tmpFile = new File(GetPrivatePath(SDate + ".json"));
                        // An existing day file skips the fetch, but the chain still moves on to
                        // the next day.
                        if (!tmpFile.exists()) {
                            HttpURLConnection urlConnection = (HttpURLConnection) new URL("http://163.29.3.98/json/" + SDate + ".zip").openConnection();
                            File privateDir = new File(GetPrivatePath(""));
                            // Creates the files directory if it is absent, so entries and the
                            // canonical check below have a base.
                            if (!privateDir.exists())
                                privateDir.mkdir();
                            ZipInputStream zipStream = new ZipInputStream(urlConnection.getInputStream());
                            ZipEntry entry;
                            while ((entry = zipStream.getNextEntry()) != null) {
                                if (!entry.isDirectory()) {
                                    // Backslashes are turned into slashes so that separators in
                                    // entry names map to subdirectories.
                                    String entryPath = GetPrivatePath(entry.getName().replace("\\", "/"));
                                    // 略過會解壓到私人目錄以外的項目
                                    if (!new File(entryPath).getCanonicalPath().startsWith(privateDir.getCanonicalPath() + File.separator)) {
                                        zipStream.closeEntry();
                                        continue;
                                    }
                                    File entryDir = new File(entryPath.substring(0, entryPath.lastIndexOf("/")).toLowerCase());
                                    if (!entryDir.exists())
                                        entryDir.mkdirs();
                                    FileOutputStream fStream = new FileOutputStream(new File(entryPath));
                                    int len;
                                    try {
                                        while ((len = zipStream.read(buf, 0, buf.length)) > 0)
                                            fStream.write(buf, 0, len);
                                    } catch (IOException e) {
                                        // Closes and deletes the partial file, then rethrows to
                                        // the IOException handler, which ends the chain.
                                        fStream.close();
                                        new File(entryPath).delete();     // 下載中斷，刪除寫了一半的檔案
                                        throw e;
                                    }
                                    fStream.close();
                                }
                                zipStream.closeEntry();
                            }
                            zipStream.close();
                        }

                        // LastDataDate holds the latest day processed; the all-zero default sorts
                        // below any real date.
                        if (SDate.compareTo(GetAPPData("LastDataDate", "00000000")) > 0)
                            SetAPPData("LastDataDate", SDate);

                        // Each step starts a new thread for the following day, so days are fetched
                        // one after another. For example, a 30-day window runs 30 threads, and
                        // only the last one reports completion.
                        if (SDate.compareTo(EDate) < 0) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
                            Calendar Cal = Calendar.getInstance();
                            Cal.setTime(sdf.parse(SDate));
                            Cal.add(Calendar.DATE, 1);
                            Download_TrainData(sdf.format(Cal.getTime()), EDate, ShowMsg);
                        } else
                        if (ShowMsg) ShowNote("火車時刻已更新至日期 " + EDate);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Any I/O failure stops the chain, so later days are not attempted.
                        if (ShowMsg) ShowNote("連線失敗，請稍後再試！");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }).start();
        }
    }

    protected JSONObject Download_TrainData(JSONObject Data) throws Exception {
        JSONObject Ret = new JSONObject();
        // Returns at once while the download runs; progress and failures reach the user only as
        // toasts.
        Ret.put("ErrMsg", "");

        String[] DateAry = Offline_Date();
        SetAPPData("LastUpd", DateAry[0]);    // 紀錄上次更新日期
        Download_TrainData(DateAry[0], DateAry[DateAry.length - 1], true);

        return Ret;
    }

    // ----- 查詢離線資料 -----
    protected JSONObject Qry_Offline(JSONObject Data) throws Exception {
        JSONObject Ret = new JSONObject();

        Intent html = new Intent(getApplicationContext(), Main2Activity.class);
        // Opens Main2Activity with the fixed PageID 7 and no fetched data.
        html.putExtra("PageID", "7");
        startActivity(html);

        return Ret;
    }

    // ----- 讀取APP資料 -----
    protected String GetAPPData(String key, String defaultVal) {
        SharedPreferences settings = getSharedPreferences("TrainCfg", MODE_PRIVATE);
        return settings.getString(key, defaultVal);
    }
    // ----- 查詢火車車次 -----
    protected JSONObject QryData(JSONObject Data) throws Exception {
        JSONObject Ret = new JSONObject();

        // While a query is running, a repeated request returns an empty ErrMsg and starts nothing.
        if (m_QryFlag)
            Ret.put("ErrMsg", "");
        else {
            if (ChkNet()) {
                m_QryFlag = true;
                final String PageID = JSON_GetData(Data, "PageID").trim();
                final String Page = JSON_GetData(Data, "Page").trim();
                String ExtArg = "";
                // For PageID 0, the comma list in ExtArg is URL-encoded item by item in UTF-8 and
                // rejoined; for example, A,B becomes &searchtext= followed by enc(A), a comma and
                // enc(B).
                if (PageID.compareTo("0") == 0) {
                    // 轉換車站中文代號
                    String[] tAry = JSON_GetData(Data, "ExtArg").trim().split(",");
                    ExtArg = "&searchtext=";
                    for (int i = 0; i < tAry.length; i++)
                        ExtArg += (i > 0 ? "," : "") + URLEncoder.encode(tAry[i], "utf-8");
                }
                final String Args = JSON_GetData(Data, "Args") + ExtArg;
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Page and Args enter the query string as given; only the searchtext
                            // items were encoded.
                            Document doc = Jsoup.connect("http://twtraffic.tra.gov.tw/twrail/mobile/" + Page + "?" + Args).get();

                            Intent html = new Intent(getApplicationContext(), Main2Activity.class);
                            html.putExtra("PageID", PageID);
                            html.putExtra("Page", Page);
                            html.putExtra("Args", Args);
                            // The whole fetched HTML travels to Main2Activity as an Intent extra.
                            html.putExtra("Data", doc.toString());
                            startActivity(html);
                        } catch (IOException e) {
                            // Timeouts are told apart from other I/O errors by the exception text.
                            if (e.toString().indexOf("Timeout") >= 0)
                                ShowNote("取得資料逾時，請重新查詢！");
                            else
                                ShowNote("連線失敗，請稍後再試！");
                        }
                        // Reached after either opening the result or showing an error message.
                        m_QryFlag = false;
                    }
                }).start();

                Ret.put("ErrMsg", "");
            } else
                Ret.put("ErrMsg", "連線失敗，請確認您的網路是否正常！");
        }

        return Ret;
    }

    protected JSONObject GetAPPData(JSONObject Data) throws Exception {
        String kind = JSON_GetData(Data, "kind").trim();
        String key = JSON_GetData(Data, "key").trim();
        Object value;
        // Kind is matched case-insensitively. For JSON, the stored string is parsed; a missing or
        // malformed value gives an empty object.
        if (kind.toUpperCase().compareTo("JSON") == 0) {
            try {
                // 讀取JSON資料
                value = new JSONObject(GetAPPData(key, ""));
            } catch (Exception e) {
                value = new JSONObject();
            }
        } else
            value = GetAPPData(key, "");

        JSONObject Ret = new JSONObject();
        Ret.put("value", value);
        return Ret;
    }

    // ===== 紀錄APP資料 =====
    protected boolean SetAPPData(String key, String val) {
        SharedPreferences settings = getSharedPreferences("TrainCfg", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, val);
        // commit writes synchronously and reports whether the write succeeded, which becomes Y or
        // N below.
        return editor.commit();
    }

    protected JSONObject SetAPPData(JSONObject Data) throws Exception {
        JSONObject Ret = new JSONObject();

        // Key and value are both trimmed before storing.
        Ret.put("Ret", SetAPPData(JSON_GetData(Data, "key").trim(), JSON_GetData(Data, "value").trim()) ? "Y" : "N");

        return Ret;
    }

    // 定義給JavaScript使用的方法，JavaScript呼叫此方法，語法：APP.Exec(string);
    @JavascriptInterface
    public void Exec(String iText) {
        String Func = "";
        String CallBackFun = "";
        JSONObject Ret = null;
        JSONObject Data = null;
        String ErrMsg = "";

        try {
            // The same parsed object carries Func, CallBack and the target method's own fields,
            // and is passed on whole.
            Data = new JSONObject(iText);
            Func = JSON_GetData(Data, "Func");
            CallBackFun = JSON_GetData(Data, "CallBack");
        } catch (JSONException e) {
            ErrMsg = "資料格式有誤！";
        }

        if (ErrMsg == "") {
            try {
                // Only methods declared on the runtime class itself with a single JSONObject
                // parameter are found. An unknown name throws and becomes an error result plus a
                // toast of the exception text.
                Method Call_Method = this.getClass().getDeclaredMethod(Func, JSONObject.class);
                // 動態呼叫函式方法
                Ret = (JSONObject) Call_Method.invoke(this, Data);
            } catch (Exception e) {
                ErrMsg = "執行 " + Func + " 失敗！";
                ShowNote(e.toString());
            }
        }

        // An error replaces any result, so the callback receives only ErrMsg.
        if (ErrMsg != "") {
            try {
                Ret = new JSONObject();
                Ret.put("ErrMsg", ErrMsg);
            } catch (JSONException e) {
                Ret = null;
            }
        }
        // Without a CallBack name, the result is dropped.
        if ((Ret != null) && !CallBackFun.isEmpty()) {
            // 跳脫反斜線與單引號，避免結果內容跳出JavaScript字串
            String JRet = Ret.toString().replace("\\", "\\\\").replace("'", "\\'");
            // 傳回函式執行結果，讓JavaScript呼叫CallBack函式帶入執行結果，呼叫範例function getReturn(JRet){}
            LoadURL(String.format("javascript:try{ %s('%s'); } catch(err) {};", CallBackFun, JRet), "");
        }
    }
}
