/*
 * Runs the online screen's connection off the UI thread. It resolves the server name (overridable
 * through the jass.server system property), opens a UDP socket kept on the activity's Connection,
 * sends a ping, then passes each received packet to that Connection. Each stage is posted as a
 * status string through the activity's handler, so the text view is only changed on the handler's
 * thread.
 */
package ch.garsator.jass.online;

import android.os.Message;

import ch.garsator.jass.net.Connection;
import ch.garsator.jass.net.Message2;
import ch.garsator.jass.net.MessageType;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

final class ConnectThread extends Thread {
    final OnlineActivity activity;

    ConnectThread(OnlineActivity activity) {
        this.activity = activity;
    }

    @Override public final void run() {
        try {
            postStatus("Suche Server-IP");
            InetAddress serverIP = InetAddress.getByName(System.getProperty("jass.server", "jassserver.example"));
            activity.client = new Connection();
            activity.client.remoteAddress = new InetSocketAddress(serverIP, 25622);

            postStatus("Öffne Socket");
            DatagramSocket socket = new DatagramSocket();
            activity.client.socket = socket;
            // The 10 second timeout lets the loop report offline and check isDestroyed again
            // between packets.
            socket.setSoTimeout(10000);

            postStatus("Sende Ping");
            activity.client.send(new Message2(MessageType.PING));

            byte[] buffer = new byte[10000];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            // Ends when the screen is destroyed: onDestroy closes the socket, so receive throws; a
            // screen destroyed before the socket existed is seen here after the next timeout.
            while (!activity.isDestroyed()) {
                try {
                    while (true) {
                        socket.receive(packet);
                        postStatus("online");
                        activity.client.receive(packet);
                    }
                } catch (SocketTimeoutException e) {
                    // A timeout only means no packet came for 10 seconds; the outer loop then goes
                    // back to receiving.
                    postStatus("offline");
                }
            }
        } catch (Exception e) {
            // Server name not found, or a socket error (also the socket closed by onDestroy).
            postStatus("offline");
        } finally {
            // Closing here covers every exit, including failures before the receive loop.
            if (activity.client != null) activity.client.close();
        }
    }

    private void postStatus(String status) {
        // The handler was built in onCreate, so the status is applied on that thread.
        Message msg = Message.obtain();
        msg.obj = status;
        activity.handler.sendMessage(msg);
    }
}
