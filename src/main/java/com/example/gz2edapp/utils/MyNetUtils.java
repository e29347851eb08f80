package com.example.gz2edapp.utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public class MyNetUtils {
    /** The UDP port on which the PC editor announces itself; the announcement is its TCP port as text. */
    public static final int BROADCAST_PORT = 7777;

    public interface ServerIpListener {
        void onServerIp(String ip, int port);
    }

    /** This machine's IPv4 address on its network, or "" without one. */
    public static String getMyIp() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }

    /** The socket of the latest getServerIp call and the thread waiting on it, both ended by the next call. */
    private static DatagramSocket waiting;
    private static Thread waiter;

    /**
     * Waits off the calling thread for the editor's announcement and reports its sender and port.
     * A new call ends an earlier wait without calling its listener.
     */
    public static synchronized void getServerIp(ServerIpListener listener) {
        DatagramSocket listening;
        try {
            listening = listen();
        } catch (SocketException e) {
            e.printStackTrace();
            return;
        }
        waiter = new Thread(() -> {
            try (DatagramSocket socket = listening) {
                byte[] buffer = new byte[64];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String port = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim();
                String ip = packet.getAddress().getHostAddress();
                int serverPort = Integer.parseInt(port);
                // The listener connects on a thread of its own, so that the next call waits for this one only.
                new Thread(() -> listener.onServerIp(ip, serverPort)).start();
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
            }
        });
        waiter.start();
    }

    private static DatagramSocket listen() throws SocketException {
        if (waiting != null) {
            waiting.close();
            // The port is given back only once the waiting thread has left receive.
            try {
                waiter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        waiting = new DatagramSocket(BROADCAST_PORT);
        return waiting;
    }
}
