/*
 * One TCP client session driven by the single thread that executes run(). send(), close() and
 * cancel() only enqueue Command objects; that thread takes them in order, so socket creation,
 * writes and teardown all happen on it. Opening connects the socket, wraps its output in a
 * DataOutputStream and starts a TcpListenThread that calls back onData() and onClose(). Listener
 * callbacks run between CLock myLock() and myUnlock(), and an exception out of the loop is
 * reported as a disconnect or an error, depending on whether the open had finished.
 */
package shared.net.async;

import GarleLin.CLock;

import solredor.MobileVoip.logging.Trace;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import shared.net.async.Command.CommandType;

public class TcpConnection implements Runnable, TcpListener {

    private int sessionId;
    private shared.net.TcpListener events;
    private Socket socket;
    private String host;
    private int port;

    private CommandQueue commandQueue;
    /**
     * Only eWrite commands that were actually written end up here; open, cancel and close commands
     * are always freshly created.
     */
    private MessageQueue pool;
    private Boolean running;
    private Boolean connected;

    private TcpListenThread reader;
    private Thread readerThread;
    private SessionListener sessionListener;

    /**
     * No network work happens here; the socket is opened only once run() is executing on a thread.
     */
    public TcpConnection(int sessionId, shared.net.TcpListener events,
            SessionListener sessionListener, String remoteHost, int remotePort) {
        this.sessionId = sessionId;
        this.events = events;
        this.sessionListener = sessionListener;

        commandQueue = new CommandQueue();

        host = remoteHost;
        port = remotePort;

        connected = false;

        pool = new MessageQueue();
    }

    @Override
    public void run() {

        // Set before the open command is queued, so processCommands() enters its loop. The cancel
        // and close commands clear it to end the loop.
        running = true;

        try {
            Command command = new Command();
            command.type = CommandType.eOpen;

            commandQueue.put(command);

            // Returns normally once a cancel or close command is handled or take() is interrupted;
            // any IOException, such as a failed connect or write, lands in the catch below.
            processCommands();
        } catch (Exception e) {
            CLock.getInstance().myLock();
            Trace.enter();

            try {
                // True only after eOpen finished, so reader and socket exist; an earlier failure,
                // such as a refused connect, is reported through onError2 with the exception
                // message instead.
                if (connected == true) {
                    try {
                        reader.stop();
                        socket.close();
                    } catch (IOException ignored) {
                    }

                    if (events != null) {
                        events.onDisconnected2(sessionId);
                    }

                    connected = false;
                } else if (events != null) {
                    events.onError2(sessionId, e.getMessage());
                }

                // After cancel() this is null, so a cancelled session reports nothing here.
                if (sessionListener != null) {
                    sessionListener.onClosed(sessionId);
                }
            } finally {
                Trace.exit();
                CLock.getInstance().myUnlock();
            }
        }
    }

    /**
     * Written command objects come back through pool and are reused here, so steady
     * sending does not allocate a new Command each time.
     */
    public void send(byte[] data) {
        // Reuse a Command from pool if one is available
        Command command = null;
        if (pool.size() > 0) {
            command = pool.poll();
        }

        // poll() returns null on an empty pool, and this check covers that case.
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

    public void cancel() {
        Trace.enter();

        try {
            events = null;
            sessionListener = null;

            // Pending writes and any open or close not yet taken are dropped, so the cancel
            // command is the next one taken.
            commandQueue.clear();

            Command command = new Command();
            command.type = CommandType.eCancel;

            try {
                commandQueue.put(command);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } finally {
            Trace.exit();
        }
    }

    public void close() {
        Trace.enter();

        try {
            // Queued behind any pending writes, so data already passed to send() is written before
            // the socket closes.
            Command command = new Command();
            command.type = CommandType.eClose;

            try {
                commandQueue.put(command);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } finally {
            Trace.exit();
        }
    }

    private void processCommands() throws IOException {
        Command command;
        // Stays null until eOpen runs; a write taken while it is null is skipped, and its command
        // is not returned to pool.
        DataOutputStream os = null;

        while (running) {
            try {
                command = commandQueue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }

            switch (command.type) {
            case eOpen:
                // Blocks until connected; an UnknownHostException or IOException here leaves the
                // loop and is reported by run() as an error, because connected is still false.
                socket = new Socket(host, port);

                // disable Nagle=TCP_NODELAY
                socket.setTcpNoDelay(true);

                os = new DataOutputStream(socket.getOutputStream());

                reader = new TcpListenThread(this, socket);
                readerThread = new Thread(reader);
                readerThread.start();

                CLock.getInstance().myLock();
                Trace.enter();

                try {
                    if (events != null) {
                        events.onConnected2(sessionId);
                    }

                    connected = true;
                } finally {
                    Trace.exit();
                    CLock.getInstance().myUnlock();
                }
                break;

            case eWrite:
                if (os != null) {
                    // Writes command.length bytes from the start of command.data; a failure throws
                    // out of processCommands and ends the session through run().
                    os.write(command.data, 0, command.length);

                    pool.add(command);
                }
                break;

            case eCancel:
                // Both directions are shut down before close; no callbacks are made, because
                // cancel() already cleared events and sessionListener.
                if (connected == true) {

                    reader.stop();

                    socket.shutdownInput();
                    socket.shutdownOutput();
                    socket.close();

                    connected = false;
                }
                // Ends the loop after this command, whether or not a connection was ever opened.
                running = false;
                break;

            case eClose:
                // When never connected, nothing is reported, yet the loop still ends below.
                if (connected == true) {
                    reader.stop();
                    socket.close();

                    CLock.getInstance().myLock();
                    Trace.enter();

                    try {
                        if (events != null) {
                            events.onDisconnected2(sessionId);
                        }

                        if (sessionListener != null) {
                            sessionListener.onClosed(sessionId);
                        }

                        connected = false;
                    } finally {
                        Trace.exit();
                        CLock.getInstance().myUnlock();
                    }
                }
                running = false;
                break;
            }
        }
    }

    @Override
    public void onData(byte[] data, int length) {
        // Runs on the reader's thread; after cancel() events is null and the data is dropped.
        CLock.getInstance().myLock();

        try {
            if (events != null) {
                events.onData2(sessionId, data, length);
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * The reader thread saw the peer close. The listeners are notified and the connection then
     * cancels itself, so they are cleared and no second close event is reported.
     */
    @Override
    public void onClose() {
        CLock.getInstance().myLock();
        Trace.enter();

        try {
            if (events != null) {
                events.onDisconnected2(sessionId);
            }

            if (sessionListener != null) {
                sessionListener.onClosed(sessionId);
            }

            cancel();
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }
}
