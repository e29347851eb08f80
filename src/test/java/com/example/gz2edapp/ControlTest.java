/*
 * Drives the control screen against a fake device. The test opens a loopback server socket and
 * writes a project whose conf.pj points at that socket's port. It then starts ControlActivity with
 * the conf path in the pjPath extra. Frames the device writes must reach the page as getCmd or
 * getError calls in the WebView, and a command the page passes to the android JavaScript interface
 * must reach the device socket. The second test checks the toasts for an out-of-range port, a
 * missing project and an empty port.
 */
package com.example.gz2edapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.gz2edapp.activity.ControlActivity;
import com.example.gz2edapp.utils.web.MyJavascriptInterface;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The test plays the controlled device on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes project "p" with the given port into the app's pjs folder and opens the control
     * screen on it.
     */
    private ActivityController<ControlActivity> start(int port) throws Exception {
        return open(TestProjects.writeProject(context, "p", port));
    }

    /**
     * setup() runs create, start and resume, so the screen has loaded its project and shown any
     * toast before this returns.
     */
    private ActivityController<ControlActivity> open(File conf) {
        return Robolectric.buildActivity(ControlActivity.class,
                new Intent(context, ControlActivity.class).putExtra("pjPath", conf.getPath())).setup();
    }

    @Test
    public void framesFromTheDeviceReachThePageAndThePageCommandsTheDevice() throws Exception {
        // Port 0 picks a free port, and a backlog of 1 is enough for the single connection from
        // the app.
        try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Bounds accept, so a screen that never connects fails the test after ten seconds
            // instead of hanging it.
            device.setSoTimeout(10000);
            ActivityController<ControlActivity> controller = start(device.getLocalPort());
            ShadowWebView web = shadowOf((WebView) controller.get().findViewById(R.id.web_view));
            assertTrue(web.getLastLoadedUrl().endsWith("/app_web/web/preview.html"));
            try (Socket app = device.accept()) {
                app.setSoTimeout(10000);
                // idleUntil keeps running the main looper between checks, so whatever the
                // connection posts there gets to run and show its toast.
                TestProjects.idleUntil(() -> "连接成功!".equals(ShadowToast.getTextOfLatestToast()));
                app.getOutputStream().write(new byte[] {(byte) 0xfb, 0, 0, 1, 0, 0, 1, 1, 0x0d});
                TestProjects.idleUntil(() -> web.getLastEvaluatedJavascript() != null);
                String js = web.getLastEvaluatedJavascript();
                assertTrue(js.startsWith("javascript:getCmd("));
                // Cuts the "javascript:getCmd(" prefix and the closing parenthesis to leave the
                // JSON argument. The frame above must come out as model sw1 with action on.
                JSONObject cmd = JSON.parseObject(js.substring("javascript:getCmd(".length(), js.length() - 1));
                assertEquals("sw1", cmd.getString("modelId"));
                assertEquals("on", cmd.getString("actionInfo"));
                // A two-byte frame starting 0xfc must turn into a getError call on the page.
                app.getOutputStream().write(new byte[] {(byte) 0xfc, 0x0d});
                TestProjects.idleUntil(() -> web.getLastEvaluatedJavascript().startsWith("javascript:getError("));

                ((MyJavascriptInterface) web.getJavascriptInterface("android")).sendCmd("fb 00 00 01 00 00 01 00 0d");
                // Drains anything sendCmd queued on the main thread before the device starts
                // reading.
                shadowOf(Looper.getMainLooper()).idle();
                byte[] received = new byte[9];
                InputStream in = app.getInputStream();
                // read may return fewer bytes than asked, so the loop adds up counts until nine
                // bytes are in. The ten-second socket timeout stops a short frame from blocking
                // forever.
                for (int n = 0; n < 9; ) {
                    n += in.read(received, n, 9 - n);
                }
                assertEquals(0x00, received[7]);
                assertEquals(0x0d, received[8]);
                // Closing the device side is what the screen must report as a disconnection.
                app.close();
                TestProjects.idleUntil(() -> "断开连接!!!".equals(ShadowToast.getTextOfLatestToast()));
                controller.destroy();
            }
        }
    }

    @Test
    public void aBadPortOrNoProjectIsReported() throws Exception {
        // 70000 is above the highest TCP port, 65535, and must be refused with the illegal-port
        // toast.
        start(70000);
        assertEquals("端口号不合法", ShadowToast.getTextOfLatestToast());
        // Without the pjPath extra there is no project to load.
        Robolectric.buildActivity(ControlActivity.class).setup();
        assertEquals("当前无项目信息....", ShadowToast.getTextOfLatestToast());
        File conf = TestProjects.writeProject(context, "p", 0);
        // Rewrites the conf so the quoted 0 written for the port becomes an empty string, which
        // must also count as an illegal port.
        Files.write(conf.toPath(), TestProjects.conf(0).replace("\"0\"", "\"\"").getBytes(StandardCharsets.UTF_8));
        open(conf);
        assertEquals("端口号不合法", ShadowToast.getTextOfLatestToast());
    }
}
