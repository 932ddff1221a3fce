package com.galretec.tool.trainquery;

import static com.galretec.tool.trainquery.MainActivityTest.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// The start command of the README, not a test: starts the stand-in server, launches MainActivity under its host
// (Robolectric) with the proxy setting of surefire's argLine, and prints what the screen shows and what the
// start-up wrote.
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        startServer();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity a = screen.get();
        System.out.println("WebView: " + lastUrl(a) + ", bridge APP: " + shadowOf(a.m_WebView).getJavascriptInterface("APP"));
        screen.start().resume().visible();
        startedUp(a);
        System.out.println("then: " + lastUrl(a));
        File dir = a.getFilesDir();
        System.out.println("head.js: " + new String(Files.readAllBytes(new File(dir, "head.js").toPath()), "UTF-8"));
        String[] files = dir.list();
        Arrays.sort(files);
        System.out.println("files: " + String.join(" ", files));
        System.out.println("LastUpd: " + a.GetAPPData("LastUpd", "") + ", LastDataDate: " + a.GetAPPData("LastDataDate", ""));
    }
}
