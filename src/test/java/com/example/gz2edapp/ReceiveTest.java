/*
 * Checks how the app takes projects from the PC editor. The first test opens the receive screen
 * and connects it to a loopback editor on port 7778, first through a typed address and then
 * through a UDP announcement. It reads the heartbeat the app sends and sends a zipped project,
 * which must land under app_web/pjs and appear on home. The other two tests feed FileResolve
 * directly through receive(), which writes chosen byte parts into a socket and records the
 * listener calls. They cover loose files with 100-byte headers, zipped projects, data split across
 * reads, early closes and bad input.
 */
package com.example.gz2edapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.example.gz2edapp.activity.LinkActivity;
import com.example.gz2edapp.activity.MainActivity;
import com.example.gz2edapp.utils.DeviceIdUtils;
import com.example.gz2edapp.utils.FileResolve;
import com.example.gz2edapp.utils.MyNetUtils;
import com.example.gz2edapp.utils.ReceiveFileListener;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The test plays the PC editor on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * getDir prefixes "app_", so files are checked under app_web.
     */
    private final File web = context.getDir("web", Context.MODE_PRIVATE);

    @Test
    public void linkReceivesAProjectFromTheTypedIpAndFromTheAnnouncedEditor() throws Exception {
        // The app must reach the editor on 7778 both for a typed address and for the port
        // announced below. A backlog of 5 lets connections queue while the test is busy.
        try (ServerSocket editor = new ServerSocket(7778, 5, InetAddress.getLoopbackAddress())) {
            editor.setSoTimeout(10000);
            // The user opens the receive screen and leaves it once it waits, four times before the editor starts.
            // Each screen must hold the announcement port while it waits. A screen left mid-wait frees the port only
            // when its thread has left receive; a next bind that does not wait for it fails mostly when the JVM is idle,
            // hence the pause before each screen comes to the front, and more than one leave.
            ActivityController<LinkActivity> screen = null;
            for (int i = 0; i < 5; i++) {
                if (screen != null) {
                    screen.pause().stop().destroy();
                }
                screen = Robolectric.buildActivity(LinkActivity.class).create().start().postCreate(null);
                Thread.sleep(1000);
                screen.resume().visible();
                Thread.sleep(100);
                // Binding must fail while the screen waits, which proves it holds the announcement
                // port after each restart.
                assertThrows(BindException.class, () -> new DatagramSocket(MyNetUtils.BROADCAST_PORT));
            }
            LinkActivity link = screen.get();
            TextView state = link.findViewById(R.id.text_state);
            ((EditText) link.findViewById(R.id.text_ip)).setText("127.0.0.1");
            // With an address typed, the connect button must open a connection to it.
            link.findViewById(R.id.btn_connect).performClick();
            Socket app = editor.accept();
            DataInputStream in = new DataInputStream(app.getInputStream());
            // readUTF reads a two-byte length and then the text, so the heartbeat must be framed
            // as a DataOutputStream UTF string. It must carry the device's own IP and id.
            JSONObject heart = new JSONObject(in.readUTF());
            assertEquals("heart", heart.getString("type"));
            assertEquals(MyNetUtils.getMyIp(), heart.getJSONObject("data").getString("ip"));
            assertEquals(DeviceIdUtils.getDeviceId(context), heart.getJSONObject("data").getString("imei"));

            // Sends a zip whose conf.pj uses port 5020, framed as project() shows.
            app.getOutputStream().write(project("received", zip(TestProjects.conf(5020).getBytes(StandardCharsets.UTF_8))));
            // The state line shows the install-finished text once unpacking ends, and idling lets
            // that update run.
            TestProjects.idleUntil(() -> state.getText().toString().equals("接收并安装结束"));
            assertTrue(new File(web, "pjs/received/conf.pj").exists());
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The card view exists only after the list has been laid out on the looper.
            TestProjects.idleUntil(() -> home.findViewById(R.id.card_name) != null);
            assertEquals("received", ((TextView) home.findViewById(R.id.card_name)).getText().toString());

            // The editor announces its port by UDP; the app connects to the sender.
            ((EditText) link.findViewById(R.id.text_ip)).setText("");
            // Short accepts let each miss fall back to another announcement, so the loop below
            // tries for about ten seconds at most.
            editor.setSoTimeout(200);
            byte[] port = "7778".getBytes(StandardCharsets.UTF_8);
            Socket announced = null;
            try (DatagramSocket udp = new DatagramSocket()) {
                for (int i = 0; i < 50 && announced == null; i++) {
                    // The payload is the editor's port as text, sent to the app's announcement
                    // port on loopback.
                    udp.send(new DatagramPacket(port, port.length, InetAddress.getLoopbackAddress(), MyNetUtils.BROADCAST_PORT));
                    try {
                        announced = editor.accept();
                    } catch (SocketTimeoutException e) {
                        // not yet listening
                    }
                }
            }
            assertTrue(announced != null);
            // The app writes the sender's address into the field, so an announcement from loopback
            // fills it with 127.0.0.1.
            TestProjects.idleUntil(() -> ((EditText) link.findViewById(R.id.text_ip)).getText().toString().equals("127.0.0.1"));
            app.close();
            announced.close();
        }
    }

    @Test
    public void looseFilesLandByTheirHeaders() throws Exception {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Each loose file is a 100-byte header followed by exactly the number of bytes it names,
        // and files follow one another on one connection.
        sent.write(header("demo", "conf.pj", 3));
        sent.write("{ }".getBytes(StandardCharsets.UTF_8));
        sent.write(header("demo", "main.js", 2));
        sent.write("//".getBytes(StandardCharsets.UTF_8));
        // Two files and then end of stream give one over call.
        assertEquals("[over]", receive(false, sent.toByteArray()));
        assertEquals("{ }", new String(Files.readAllBytes(new File(web, "pjs/demo/conf.pj").toPath()), StandardCharsets.UTF_8));
        // conf.pj lands in the project's folder, while main.js lands in the shared folder
        // app_web/web.
        assertEquals("//", new String(Files.readAllBytes(new File(web, "web/main.js").toPath()), StandardCharsets.UTF_8));

        // A header of zeros names no project or file and must be refused.
        assertEquals("[erro]", receive(false, new byte[100]));
        // A project name that climbs out of pjs must be reported as an error.
        assertEquals("[erro]", receive(false, header("../..", "x.pj", 1)));

        // The network hands the header, and then the file, over in parts.
        byte[] big = "0123456789".repeat(150).getBytes(StandardCharsets.UTF_8);
        byte[] head = header("demo", "big.pj", big.length);
        sent.reset();
        // The parts are header bytes 0-49, then header bytes 50-99 with body bytes 0-1099, then
        // body bytes 1100-1499. They are written 300 ms apart, so they arrive as separate reads.
        sent.write(head, 50, 50);
        sent.write(big, 0, 1100);
        assertEquals("[over]", receive(false, Arrays.copyOf(head, 50), sent.toByteArray(), Arrays.copyOfRange(big, 1100, 1500)));
        assertArrayEquals(big, Files.readAllBytes(new File(web, "pjs/demo/big.pj").toPath()));
        // A header that promises 1500 bytes followed by end of stream must be an error, not a
        // short file.
        assertEquals("[erro]", receive(false, head));
    }

    @Test
    public void aZipInPartsIsInstalledAndADropOrABrokenZipIsAnError() throws Exception {
        byte[] conf = new byte[1400];
        // A fixed seed keeps the data the same on every run. Random bytes barely compress, so the
        // zip stays above 1100 bytes and the cuts below fall inside it.
        new Random(1).nextBytes(conf);
        byte[] sent = project("parts", zip(conf));
        // The editor ends the session by closing the connection, which the screen shows as an erro.
        assertEquals("[ziping, over, erro]", receive(true, Arrays.copyOf(sent, 1100), Arrays.copyOfRange(sent, 1100, sent.length)));
        assertArrayEquals(conf, Files.readAllBytes(new File(web, "pjs/parts/conf.pj").toPath()));

        // Cut inside the zip, the stream ends before the announced length, so only erro is called
        // and unpacking never starts.
        assertEquals("[erro]", receive(true, Arrays.copyOf(project("dropped", zip(conf)), 1100)));
        // Ten zero bytes are read in full as the zip, so unpacking starts and then fails.
        assertEquals("[ziping, erro]", receive(true, project("broken", new byte[10])));
    }

    /** A zip holding the one entry conf.pj. */
    private static byte[] zip(byte[] conf) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the zip's central directory, so the buffer is a whole
        // zip only after this block.
        try (ZipOutputStream entries = new ZipOutputStream(zip)) {
            entries.putNextEntry(new ZipEntry("conf.pj"));
            entries.write(conf);
        }
        return zip.toByteArray();
    }

    /** A project as the editor sends it: its name, the zip's length, then the zip. */
    private static byte[] project(String name, byte[] zip) throws Exception {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(sent);
        // writeUTF writes a two-byte length and then the name, so "parts" takes 7 bytes. writeLong
        // then writes the zip's length as 8 big-endian bytes.
        out.writeUTF(name);
        out.writeLong(zip.length);
        out.write(zip);
        return sent.toByteArray();
    }

    /**
     * Builds the 100-byte loose-file header: the project name from byte 0, the file name from byte
     * 40, and the body length as a big-endian long in bytes 92 to 99, with zeros elsewhere. For
     * "demo", "conf.pj" and 3, bytes 0-3 hold demo, bytes 40-46 hold conf.pj and byte 99 holds 3.
     * Project names must fit in 40 bytes and file names in 52.
     */
    private static byte[] header(String project, String file, long length) {
        ByteBuffer header = ByteBuffer.allocate(100);
        header.put(project.getBytes(StandardCharsets.UTF_8));
        header.position(40);
        header.put(file.getBytes(StandardCharsets.UTF_8));
        header.position(92);
        header.putLong(length);
        return header.array();
    }

    /** Sends the parts, a pause apart, through a loopback socket to zipResolve or fileResolve; returns the listener's calls but receive. */
    private String receive(boolean zip, byte[]... parts) throws Exception {
        List<String> calls = new ArrayList<>();
        // Port 0 picks a free port. The client connects before accept is called, which the backlog
        // of 1 allows, and the three resources close in reverse order.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             Socket accepted = server.accept()) {
            // Writing from another thread lets the resolver read on the test thread as the parts
            // arrive.
            Thread editor = new Thread(() -> {
                try {
                    for (byte[] part : parts) {
                        client.getOutputStream().write(part);
                        Thread.sleep(300);
                    }
                    // Half-closing gives the resolver end of stream after the last part. A dropped
                    // or closed editor connection looks the same way.
                    client.shutdownOutput();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            editor.start();
            ReceiveFileListener listener = new ReceiveFileListener() {
                @Override
                public void receive(String file, String pro) {
                }

                @Override
                public void ziping() {
                    calls.add("ziping");
                }

                @Override
                public void over() {
                    calls.add("over");
                }

                @Override
                public void erro() {
                    calls.add("erro");
                }
            };
            // The resolve call runs on this thread. join then waits for the writer before the
            // sockets close.
            if (zip) {
                new FileResolve().zipResolve(accepted, context, listener);
            } else {
                new FileResolve().fileResolve(accepted, context, listener);
            }
            editor.join();
        }
        return calls.toString();
    }
}
