package com.example.gz2edapp.utils.socketutils;

import com.example.gz2edapp.utils.rx.EventEntity;
import com.example.gz2edapp.utils.rx.RxBus;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The TCP connection to the controlled device. It reports on the RxBus as EventEntity type 7:
 * msg 1 connecting, 2 connected, 4 disconnected, 6 with each read's bytes as lowercase hex text.
 */
public class MyCmdUtil {
    private final String ip;
    private final int port;
    private final int timeout;
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private volatile Socket socket;

    public MyCmdUtil(String ip, int port, int timeout) {
        this.ip = ip;
        this.port = port;
        this.timeout = timeout;
    }

    /** Connects off the calling thread and then reads until the connection ends. */
    public void connect() {
        new Thread(() -> {
            post(1, null);
            try {
                Socket s = new Socket();
                socket = s;
                s.connect(new InetSocketAddress(ip, port), timeout);
                post(2, null);
                InputStream in = s.getInputStream();
                byte[] buffer = new byte[1024];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    StringBuilder hex = new StringBuilder();
                    for (int i = 0; i < len; i++) {
                        hex.append(String.format("%02x", buffer[i]));
                    }
                    post(6, hex.toString());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            post(4, null);
        }).start();
    }

    /** Writes the bytes of a hex text such as "fb 01 0d"; spaces are ignored. */
    public void send(String cmd) {
        sender.execute(() -> {
            String hex = cmd.replace(" ", "");
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            }
            try {
                socket.getOutputStream().write(bytes);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        });
    }

    public void close() {
        sender.shutdown();
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void post(int msg, Object object) {
        RxBus.getInstance().post(new EventEntity(7, msg, object));
    }
}
