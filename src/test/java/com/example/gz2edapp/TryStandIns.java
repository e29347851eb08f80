package com.example.gz2edapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.gz2edapp.activity.ControlActivity;
import com.example.gz2edapp.activity.LinkActivity;
import com.example.gz2edapp.utils.web.MyJavascriptInterface;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Not a test: the README's example. With the stand-ins of stubs/ running (the editor sending a
 * project "demo" whose conf.pj names the device), LinkActivity finds the editor and receives the
 * project, then ControlActivity shows it and talks to the device.
 */
@RunWith(RobolectricTestRunner.class)
public class TryStandIns {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LinkActivity link = Robolectric.buildActivity(LinkActivity.class).setup().get();
        TextView state = link.findViewById(R.id.text_state);
        TestProjects.idleUntil(() -> state.getText().toString().equals("接收并安装结束"));
        System.out.println("LINK STATE: " + state.getText() + " ip=" + ((TextView) link.findViewById(R.id.text_ip)).getText());
        File conf = new File(context.getDir("web", Context.MODE_PRIVATE), "pjs/demo/conf.pj");
        ControlActivity control = Robolectric.buildActivity(ControlActivity.class,
                new Intent(context, ControlActivity.class).putExtra("pjPath", conf.getPath())).setup().get();
        ShadowWebView web = shadowOf((WebView) control.findViewById(R.id.web_view));
        TestProjects.idleUntil(() -> web.getLastEvaluatedJavascript() != null);
        System.out.println("PAGE GOT: " + web.getLastEvaluatedJavascript());
        ((MyJavascriptInterface) web.getJavascriptInterface("android")).sendCmd("fb 00 00 01 00 00 01 00 0d");
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1500);
    }
}
