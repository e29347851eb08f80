/*
 * Stand-in for the controlled device, a host these machines lack. It listens on a loopback port,
 * sends the app each hex frame named on the command line as bytes (spaces ignored), one a second,
 * and prints as hex what the app sends it, until the app disconnects.
 *
 * java stubs/device/Device.java PORT [HEXFRAME...]
 * e.g. java stubs/device/Device.java 5020 "fb 00 00 01 00 00 01 01 0d"
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Device {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("device listening on 127.0.0.1:" + port);
            try (Socket app = server.accept()) {
                System.out.println("app connected");
                Thread sender = new Thread(() -> send(app, args));
                sender.setDaemon(true);
                sender.start();
                InputStream in = app.getInputStream();
                byte[] buffer = new byte[1024];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    StringBuilder hex = new StringBuilder();
                    for (int i = 0; i < len; i++) {
                        hex.append(String.format("%02x", buffer[i]));
                    }
                    System.out.println("received " + hex);
                }
                System.out.println("app disconnected");
            }
        }
    }

    static void send(Socket app, String[] args) {
        try {
            OutputStream out = app.getOutputStream();
            for (int a = 1; a < args.length; a++) {
                Thread.sleep(1000);
                String hex = args[a].replace(" ", "");
                byte[] frame = new byte[hex.length() / 2];
                for (int i = 0; i < frame.length; i++) {
                    frame[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                }
                out.write(frame);
                out.flush();
                System.out.println("sent " + hex);
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("sending stopped: " + e);
        }
    }
}
