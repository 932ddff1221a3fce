/*
 * Shows one of two pages in a WebView: the bundled offline query page when the intent's PageID is
 * "7", or else the HTML passed in the "Data" extra, loaded with the mobile site's address plus the
 * "Page" extra as base URL so the page's relative links resolve against that site. The three
 * overrides only call the base class versions.
 */
package com.galretec.tool.trainquery;

import android.os.Bundle;

import org.json.JSONObject;

public class Main2Activity extends myBaseClass {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        String PageID = getIntent().getStringExtra("PageID");
        // Only the exact text "7" selects the offline page; any other value, or a missing extra,
        // shows the online result.
        if ("7".equals(PageID))
            Init("file:///android_asset/offline.html");     // 離線查詢
        else {
            Init("");
            // 顯示線上查詢結果
            m_WebView.loadDataWithBaseURL("http://twtraffic.tra.gov.tw/twrail/mobile/" + getIntent().getStringExtra("Page"),
                    getIntent().getStringExtra("Data"), "text/html", "utf-8", null);
        }
    }

    @Override
    public JSONObject Offline_Date(JSONObject Data) throws Exception {
        return super.Offline_Date(Data);
    }

    @Override
    public JSONObject Offline_CheckData(JSONObject Data) throws Exception {
        return super.Offline_CheckData(Data);
    }

    @Override
    public JSONObject Download_TrainData(JSONObject Data) throws Exception {
        return super.Download_TrainData(Data);
    }
}
