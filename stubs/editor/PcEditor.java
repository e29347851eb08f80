/*
 * Stand-in for the PC editor, a host these machines lack. It announces itself to the app on
 * 127.0.0.1 (UDP 7777, the TCP port as text), listens on TCP 7778, prints each heartbeat the app
 * sends, and sends each project folder named on the command line as the app's
 * FileResolve.zipResolve reads it: writeUTF(name), writeLong(length), then a zip with the folder's
 * files at its root (conf.pj among them). It ends when the app disconnects.
 *
 * java stubs/editor/PcEditor.java FOLDER...
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PcEditor {
    static final int ANNOUNCE_PORT = 7777;
    static final int PORT = 7778;

    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(PORT)) {
            Thread announcer = new Thread(() -> announce(server));
            announcer.setDaemon(true);
            announcer.start();
            System.out.println("listening on " + PORT + ", announcing to 127.0.0.1:" + ANNOUNCE_PORT);
            try (Socket app = server.accept()) {
                System.out.println("app connected from " + app.getInetAddress().getHostAddress());
                Thread heartbeats = new Thread(() -> printHeartbeats(app));
                heartbeats.start();
                DataOutputStream out = new DataOutputStream(app.getOutputStream());
                for (String folder : args) {
                    File dir = new File(folder);
                    byte[] zip = zip(dir);
                    out.writeUTF(dir.getName());
                    out.writeLong(zip.length);
                    out.write(zip);
                    out.flush();
                    System.out.println("sent " + dir.getName() + " (" + zip.length + " bytes)");
                }
                heartbeats.join();
            }
        }
    }

    static void announce(ServerSocket server) {
        byte[] port = String.valueOf(PORT).getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            while (!server.isClosed()) {
                socket.send(new DatagramPacket(port, port.length, InetAddress.getLoopbackAddress(), ANNOUNCE_PORT));
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("announcing stopped: " + e);
        }
    }

    static void printHeartbeats(Socket app) {
        try {
            DataInputStream in = new DataInputStream(app.getInputStream());
            while (true) {
                System.out.println("heartbeat " + in.readUTF());
            }
        } catch (IOException e) {
            System.out.println("app disconnected");
        }
    }

    static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            add(zip, dir, "");
        }
        return bytes.toByteArray();
    }

    static void add(ZipOutputStream zip, File dir, String prefix) throws IOException {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                add(zip, file, prefix + file.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }
}
