package shared.net.async;

import GarleLin.CLock;

import android.util.Log;

import solredor.MobileVoip.logging.Trace;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * Receives datagrams on its own thread into one reused 4096-byte buffer. Longer datagrams are
 * truncated to that size.
 */
public class UdpListenThread implements Runnable {

    UdpListener listener;
    DatagramSocket socket;

    byte[] buffer;
    DatagramPacket packet;

    // A flag to indicate that the thread should stop its loop
    boolean running;

    UdpListenThread(UdpListener listener, DatagramSocket socket) {
        this.listener = listener;
        this.socket = socket;

        buffer = new byte[4096];

        // The packet wraps the shared buffer. Every receive overwrites it, so the listener must
        // copy any data it keeps after onData returns.
        packet = new DatagramPacket(buffer, buffer.length);
    }

    @Override
    public void run() {
        // Set a flag to indicate that this thread is running the listening
        // loop
        running = true;

        // Only an IOException raised outside the loop's SocketException handler arrives here. The
        // listener then gets onClose so the owner can react.
        try {
            listen();
        } catch (IOException e) {
            CLock.getInstance().myLock();
            Trace.enter();

            try {
                running = false;

                Trace.log(this,
                        "[CAsyncUdpListenThread::Run()] Exception Caught: %s",
                        Log.getStackTraceString(e));

                if (listener != null) {
                    listener.onClose();
                }
            } finally {
                Trace.exit();
                CLock.getInstance().myUnlock();
            }
        }
    }

    // stop the listener thread
    public void stop() {
        // Clearing the flag does not wake a thread blocked in receive(). Closing the socket makes
        // receive throw, which ends the loop.
        CLock.getInstance().myLock();

        Trace.enter();

        try {
            // tell the listener thread to stop its loop
            running = false;
        } finally {
            Trace.exit();
        }

        CLock.getInstance().myUnlock();
    }

    // listen to data
    private void listen() throws IOException {
        while (running) {
            try {
                // Makes the thread to wait for a package to be received
                // The thread will be stuck here and will not be able to use
                // stop until it receives an incoming packet
                if (!socket.isClosed()) {
                    socket.receive(packet);

                    CLock.getInstance().myLock();

                    try {
                        // Do not process if the thread has been stopped
                        if (running && listener != null
                                && packet.getLength() > 0) {

                            listener.onData(packet.getData(),
                                    packet.getLength());

                        }
                    } finally {
                        CLock.getInstance().myUnlock();
                    }

                } else {
                    running = false;
                }
            } catch (SocketException e) {
                // Not much do do here except stop the thread.
                running = false;
                Log.e("UDP",
                        "[CAsyncUdpListenThread::Listen()]"
                                + " -> Thread: "
                                + this
                                + " (m_cDatagramSocket.receive) IOException"
                                + " occured: " + e.toString());
            }
        }

        // The thread has been stopped
        CLock.getInstance().myLock();

        Trace.enter();

        try {
            Trace.log(this, "Listen - Stopped");
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }
}
