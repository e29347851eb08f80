package com.example.gz2edapp.utils.web;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.example.gz2edapp.utils.MyWebView;
import com.example.gz2edapp.utils.rx.EventEntity;
import com.example.gz2edapp.utils.rx.RxBus;

/**
 * The page's "android" bridge: hands the page its project and takes the commands it sends.
 */
public class MyJavascriptInterface {
    private final String project;

    public MyJavascriptInterface(Context context, MyWebView webView, String project) {
        this.project = project;
    }

    /** The project's conf.pj text. */
    @JavascriptInterface
    public String getProject() {
        return project;
    }

    /** Sends a hex command to the device through ControlActivity. */
    @JavascriptInterface
    public void sendCmd(String cmd) {
        RxBus.getInstance().post(new EventEntity(8, 0, cmd));
    }
}
