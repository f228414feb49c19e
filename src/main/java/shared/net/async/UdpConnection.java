/*
 * One UDP session over a connected DatagramSocket, driven by the single thread that executes
 * run(). The constructor resolves the remote host and queues the open command, so open is the
 * first command taken unless cancel() clears it. send() and cancel() only enqueue commands;
 * opening creates and connects the socket and starts a UdpListenThread that calls back onData()
 * and onClose(). A failed send tears the socket down and queues a fresh open, and the reconnecting
 * flag makes the next onClose() only clear itself instead of reporting a disconnect.
 */
package shared.net.async;

import GarleLin.CLock;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

import shared.net.async.Command.CommandType;

public class UdpConnection implements Runnable, UdpListener {

    private int sessionId;
    private shared.net.UdpListener events;

    private CommandQueue commandQueue;
    private MessageQueue pool;
    private Boolean running;
    private Boolean connected;
    private Boolean reconnecting;

    private DatagramSocket socket;

    private UdpListenThread listenThread;
    private Thread listenerThread;
    private UdpCloseListener closeListener;

    /**
     * Package-private; filled in on each open and written to the log by reconnect().
     */
    InetAddress localAddress; // local address
    int localPort; // local port
    private InetAddress remoteAddress; // destination adress
    private int remotePort; // destination port

    public UdpConnection(int sessionId, shared.net.UdpListener events,
            UdpCloseListener closeListener, String remoteHost, int remotePort) {
        this.sessionId = sessionId;
        this.events = events;
        this.closeListener = closeListener;

        commandQueue = new CommandQueue();
        pool = new MessageQueue();

        // Set by reconnect() and cleared by a completed open or by the next onClose().
        reconnecting = false;

        // If lookup fails, remoteAddress stays null. The open command in eOpen then fails and is
        // reported through run().
        try {
            remoteAddress = InetAddress.getByName(remoteHost);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        this.remotePort = remotePort;

        connected = false;

        Command command = new Command();
        command.type = CommandType.eOpen;

        try {
            commandQueue.put(command);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        running = true;

        try {
            // processCommands() throws only IOException; the UnknownHostException for an
            // unresolved host is one, and since connected is still false it reaches onError.
            processCommands();
        } catch (IOException e) {
            running = false;

            Log.e("UDP", "[CAsyncUdpThread::run()] IOException occured: " + e);

            CLock.getInstance().myLock();

            // A failure after open is reported as a disconnect, and one before it as an error;
            // closeListener is told in both cases unless cancel() cleared it.
            if (connected == true) {
                if (events != null) {
                    events.onDisconnected(sessionId);
                }

                connected = false;
            } else if (events != null) {
                events.onError(sessionId, e.getMessage());
            }

            if (closeListener != null) {
                closeListener.onClosed(sessionId);
            }

            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Reuses command objects returned through pool after a send, to avoid allocating one
     * per packet.
     */
    public void send(byte[] data) {
        // Reuse a Command from pool if one is available
        Command command = null;
        if (pool.size() > 0) {
            command = pool.poll();
        }

        if (command == null) {
            command = new Command();
        }

        command.type = CommandType.eWrite;
        command.setData(data);

        try {
            commandQueue.put(command);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same teardown as the TCP version: callbacks are silenced first, then pending commands are
     * replaced by one cancel command, which ends the loop.
     */
    public void cancel() {
        events = null;
        closeListener = null;

        // Discards everything queued, including an open not yet taken, so the cancel command is
        // next.
        commandQueue.clear();

        Command command = new Command();
        command.type = CommandType.eCancel;

        try {
            commandQueue.put(command);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void processCommands() throws IOException {
        // Send UDP packet
        byte[] bArray = new byte[1];

        // One packet is reused for every write; setData() replaces the one-byte array each time,
        // and because the socket is connected the destination comes from the socket.
        DatagramPacket packet = new DatagramPacket(bArray, 1);
        Command command;

        while (running) {
            try {
                command = commandQueue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }

            switch (command.type) {
            case eOpen:
                if (remoteAddress == null) {
                    throw new UnknownHostException("remote host not resolved");
                }

                // A no-argument DatagramSocket binds to an ephemeral local port, and connect()
                // makes the remote address and port the target for every send.
                socket = new DatagramSocket();
                socket.connect(remoteAddress, remotePort);

                // To get the local port if port == 0
                localAddress = this.socket.getLocalAddress();
                localPort = this.socket.getLocalPort();

                // Create the UDP listen thread
                listenThread = new UdpListenThread(this, socket);
                listenerThread = new Thread(listenThread);
                listenerThread.setPriority(Thread.MAX_PRIORITY);
                listenerThread.start();

                CLock.getInstance().myLock();

                if (events != null) {
                    events.onConnected(sessionId);
                }

                connected = true;
                // Clearing the flag here means a later onClose() is treated as a real close.
                reconnecting = false;

                CLock.getInstance().myUnlock();
                break;

            case eWrite:
                try {
                    // A write taken while the socket is closed, for example between a reconnect
                    // and the new open, is skipped, and its command is not pooled.
                    if (!socket.isClosed()) {
                        packet.setData(command.data, 0, command.length);
                        socket.send(packet);

                        pool.add(command);
                    }
                } catch (IOException e) {
                    Log.e("UDP", "[CAsyncUdpThread::Talk()] Exception occured: " + e.toString());
                    // reconnect() runs on this thread, so the loop pauses for up to one second;
                    // writes already queued stay ahead of the new open and are skipped because the
                    // socket is closed.
                    reconnect();
                } catch (Exception e) {
                    Log.e("UDP", "[CAsyncUdpThread::Talk()] Exception occured: " + e.toString());
                    reconnect();
                }
                break;

            case eCancel:
                if (connected == true) {

                    listenThread.stop();
                    socket.close();
                    connected = false;

                }
                running = false;
                break;

            case eClose:
                // Reports the disconnect and the close; running stays set, so the loop goes on
                // waiting for commands.
                if (connected == true) {
                    listenThread.stop();
                    socket.close();

                    CLock.getInstance().myLock();

                    if (events != null) {
                        events.onDisconnected(sessionId);
                    }

                    if (closeListener != null) {
                        closeListener.onClosed(sessionId);
                    }

                    connected = false;

                    CLock.getInstance().myUnlock();
                }
                break;
            }
        }
    }

    /*
     * Try to reconnect to the port.
     */
    private void reconnect() {

        // Teardown order: the listener's loop is told to stop, the socket is closed so a blocked
        // receive() ends with an exception, and the listener thread is interrupted.
        Log.i("UDP", "[CAsyncUdpThread::reConnectSocket()] TRY to reconnect the UDP socket, "
                + "m_sSourceBindAddress: " + localAddress + ", m_sSourceBindPort: " + localPort);

        listenThread.stop();
        socket.close();
        listenerThread.interrupt();

        reconnecting = true;

        try {

            synchronized (this) {
                // Timed wait on this object's monitor, a pause of up to 1000 ms before the socket
                // is reopened.
                this.wait(1000);
            }

        } catch (InterruptedException e) {
            Log.i("UDP", "[CAsyncUdpThread::reConnectSocket()] Wait(100) failed");
        }

        Command command = new Command();
        command.type = CommandType.eOpen;

        try {
            commandQueue.put(command);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onData(byte[] data, int length) {
        // Runs on the listener thread; data is dropped once cancel() has cleared events.
        CLock.getInstance().myLock();

        if (events != null) {
            events.onData(sessionId, data, length);
        }

        CLock.getInstance().myUnlock();
    }

    @Override
    public void onClose() {
        // A close that follows a reconnect clears the flag instead of ending the session.
        if (reconnecting) {
            reconnecting = false;
        } else {
            CLock.getInstance().myLock();

            if (events != null) {
                events.onDisconnected(sessionId);
            }

            // cancel() clears closeListener before it could be used, so this path reports
            // onDisconnected but never closeListener.onClosed.
            cancel();

            CLock.getInstance().myUnlock();
        }
    }
}
