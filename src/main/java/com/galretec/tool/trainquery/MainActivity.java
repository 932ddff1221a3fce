/*
 * Main menu activity. When a network is available at creation, it clears expired offline timetable
 * files, records the first day of the offline window and starts a background download of the whole
 * window. It then refreshes the cached head.js from a remote page on another thread and loads the
 * bundled menu page. The public overrides only delegate to myBaseClass. They are declared here
 * because Exec finds bridge methods with getDeclaredMethod on the runtime class, which does not
 * search superclasses.
 */
package com.galretec.tool.trainquery;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MainActivity extends myBaseClass {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // ----- 背景作的一些事 -----
        if (ChkNet(false)) {
            Delete_TrainData_History();           // 清除過舊的資料
            String[] DateAry = Offline_Date();    // 取得要離線的資料日期
            SetAPPData("LastUpd", DateAry[0]);    // 紀錄上次更新日期
            // The first and last entries of the day array bound the download chain, which fetches
            // one day per thread in sequence.
            Download_TrainData(DateAry[0], DateAry[DateAry.length - 1], false);   // 下載離線資料集
        }

        // Its thread posts the reload through runOnUiThread, which runs only after onCreate
        // returns, so Init has set m_WebView by then.
        ParseHeadData();

        Init("file:///android_asset/menu.html");
    }

    @Override
    public JSONObject Qry_Offline(JSONObject Data) throws Exception {
        return super.Qry_Offline(Data);
    }

    @Override
    public JSONObject QryData(JSONObject Data) throws Exception {
        return super.QryData(Data);
    }

    @Override
    public JSONObject LoadPage(JSONObject Data) throws Exception {
        return super.LoadPage(Data);
    }

    @Override
    public JSONObject ChkNet(JSONObject Data) throws Exception {
        return super.ChkNet(Data);
    }

    @Override
    public JSONObject GetAPPData(JSONObject Data) throws Exception {
        return super.GetAPPData(Data);
    }

    @Override
    public JSONObject SetAPPData(JSONObject Data) throws Exception {
        return super.SetAPPData(Data);
    }

    private void ParseHeadData() {
        if (ChkNet()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    StringBuilder sb = new StringBuilder();
                    try {
                        Document doc = Jsoup.connect("http://twtraffic.tra.gov.tw/twrail/mobile/head.aspx").get();
                        Elements ScriptAry = doc.select("script");
                        for (int i = 0; i < ScriptAry.size(); i++) {
                            Element ScriptObj = ScriptAry.get(i);
                            // Keeps only inline scripts, those with no src attribute, each
                            // followed by a newline.
                            if (ScriptObj.attr("src").compareTo("") == 0)
                                sb.append(ScriptObj.html() + "\n");
                        }
                    } catch (IOException e) {
                        return;     // 取不到時保留原有的 head.js
                    }

                    try {
                        FileOutputStream out
                                = MainActivity.this.openFileOutput("head.js", Context.MODE_PRIVATE);
                        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(out);
                        outputStreamWriter.write(sb.toString());
                        outputStreamWriter.close();
                    } catch (FileNotFoundException e) {
                    } catch (IOException e) {
                    }

                    // Reloads the current page so it picks up the new script; this runs even when
                    // writing the file failed.
                    LoadURL("javascript:try{ location.reload(); } catch(err) {};", "");
                }
            }).start();
        }
    }
}
