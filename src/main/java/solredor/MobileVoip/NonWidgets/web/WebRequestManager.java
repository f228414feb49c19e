package solredor.MobileVoip.NonWidgets.web;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.logging.Trace;

/**
 * Asynchronous HTTP(S) client of the app (plain HttpURLConnection). Each request runs on its own
 * worker thread and ends in exactly one ResponseListener.onResponse call on that thread, unless
 * it was cancelled first. Request ids come from the callers and need not be unique; cancel(id)
 * suppresses the answer of every request running under that id.
 */
public class WebRequestManager {

    /** Status reported when the transport failed and no HTTP status was received. */
    public static final int TRANSPORT_ERROR = -1;

    private static final String TAG = "WebRequest";
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    /** A fast reconnect gives each domain front less time before the next one is tried. */
    private static final int FAST_CONNECT_TIMEOUT_MS = 5000;
    private static final int FAST_READ_TIMEOUT_MS = 10000;

    private static WebRequestManager instance = null;

    private final List<Request> running = new ArrayList<Request>();

    public static synchronized WebRequestManager getInstance() {
        if (instance == null) {
            instance = new WebRequestManager();
        }
        return instance;
    }

    private WebRequestManager() {
    }

    public void startGet(int requestId, String url, ResponseListener listener) {
        start(new Request(requestId, listener) {
            @Override
            void execute() {
                send(this, "GET", url, null, null, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
            }
        });
    }

    public void startPost(int requestId, String url, byte[] body, ResponseListener listener) {
        start(new Request(requestId, listener) {
            @Override
            void execute() {
                send(this, "POST", url, null, body, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
            }
        });
    }

    /**
     * POSTs body to hostUrl through the domain fronts: for each front in turn, the connection goes
     * to that front with hostUrl's path, and the Host header names hostUrl's host. The first front
     * that answers with a 2xx status ends the request; if none does, the last answer is reported.
     */
    public void startDomainFrontPost(int requestId, boolean fastReconnect, List<String> frontHosts, String hostUrl, byte[] body, ResponseListener listener) {
        final int connectTimeout = fastReconnect ? FAST_CONNECT_TIMEOUT_MS : CONNECT_TIMEOUT_MS;
        final int readTimeout = fastReconnect ? FAST_READ_TIMEOUT_MS : READ_TIMEOUT_MS;
        final List<String> fronts = new ArrayList<String>(frontHosts);
        start(new Request(requestId, listener) {
            @Override
            void execute() {
                URL target;
                try {
                    target = new URL(hostUrl);
                } catch (Exception e) {
                    Logger.debug(TAG, "startDomainFrontPost() -> bad url " + hostUrl + ": " + e);
                    finish(this, TRANSPORT_ERROR, null, null);
                    return;
                }
                Response last = new Response(TRANSPORT_ERROR, null, null);
                for (String front : fronts) {
                    if (isCancelled()) {
                        return;
                    }
                    last = fetch(this, "POST", target.getProtocol() + "://" + front + target.getFile(),
                            target.getHost(), body, connectTimeout, readTimeout);
                    if (last.status >= 200 && last.status < 300) {
                        break;
                    }
                }
                finish(this, last.status, last.content, last.host);
            }
        });
    }

    public void cancel(int requestId) {
        synchronized (running) {
            for (Request request : running) {
                if (request.id == requestId) {
                    request.cancel();
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    private void start(final Request request) {
        synchronized (running) {
            running.add(request);
        }
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    request.execute();
                } finally {
                    synchronized (running) {
                        running.remove(request);
                    }
                }
            }
        }, "WebRequest-" + request.id);
        worker.setDaemon(true);
        worker.start();
    }

    private void send(Request request, String method, String url, String hostHeader, byte[] body, int connectTimeout, int readTimeout) {
        Response response = fetch(request, method, url, hostHeader, body, connectTimeout, readTimeout);
        finish(request, response.status, response.content, response.host);
    }

    private void finish(Request request, int status, byte[] content, String host) {
        if (request.isCancelled()) {
            Trace.log(this, "request %d cancelled, no answer", request.id);
            return;
        }
        request.listener.onResponse(request.id, status, content, content == null ? 0 : content.length, host);
    }

    private Response fetch(Request request, String method, String url, String hostHeader, byte[] body, int connectTimeout, int readTimeout) {
        HttpURLConnection connection = null;
        String host = null;
        try {
            URL u = new URL(url);
            host = u.getHost();
            connection = (HttpURLConnection) u.openConnection();
            request.setConnection(connection);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setRequestMethod(method);
            connection.setUseCaches(false);
            if (hostHeader != null) {
                connection.setRequestProperty("Host", hostHeader);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] content = new byte[0];
            if (in != null) {
                try {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    int n;
                    while ((n = in.read(chunk)) != -1) {
                        buffer.write(chunk, 0, n);
                    }
                    content = buffer.toByteArray();
                } finally {
                    in.close();
                }
            }
            Logger.debug(TAG, method + " " + url + " -> " + status + ", " + content.length + " bytes");
            return new Response(status, content, host);
        } catch (Exception e) {
            Logger.debug(TAG, method + " " + url + " failed: " + e);
            return new Response(TRANSPORT_ERROR, null, host);
        } finally {
            request.setConnection(null);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static class Response {
        final int status;
        final byte[] content;
        final String host;

        Response(int status, byte[] content, String host) {
            this.status = status;
            this.content = content;
            this.host = host;
        }
    }

    private abstract static class Request {
        final int id;
        final ResponseListener listener;
        private boolean cancelled = false;
        private HttpURLConnection connection = null;

        Request(int id, ResponseListener listener) {
            this.id = id;
            this.listener = listener;
        }

        abstract void execute();

        synchronized boolean isCancelled() {
            return cancelled;
        }

        /** Marks the request cancelled and drops a connection that is still open. */
        synchronized void cancel() {
            cancelled = true;
            if (connection != null) {
                connection.disconnect();
            }
        }

        synchronized void setConnection(HttpURLConnection connection) {
            this.connection = connection;
        }
    }
}
