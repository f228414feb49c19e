package solredor.MobileVoip.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import android.os.Environment;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import GarleLin.CGarleLin;
import enginestub.Engine;
import solredor.MobileVoip.AppHost;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.VoipStunt.R;

/** The trace switches are on the test screen, switched on for the test network (values-mcc001). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc001")
public class TracingTest {
    /** "YYYY-MM-DD HH:mm:ss.SSS [thread] " before each line. */
    private static final String PREFIX = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\[\\d{5,}\\] ";
    private MainActivity main;

    private void tap(int id) { main.findViewById(id).performClick(); AppHost.idle(); }

    /** A trace line from the engine, as it hands them to the app. */
    private static void engineTraces(String line) { CGarleLin.getInstance().TraceTrace(line); }

    /** Waits until the file worker has opened its file and waits for lines. */
    private static void fileWorkerReady() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("FileTrace") && t.getState() == Thread.State.WAITING) return;
        }
        throw new AssertionError("no file trace worker");
    }

    private static List<String> logcat() {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("trc")) lines.add(item.msg);
        return lines;
    }

    /** The lines of the trace files, once one of them ends with the text (the file worker writes later). */
    private static List<String> traceFileUntil(String text) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "VoipClientApi/Trace");
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            List<String> lines = new ArrayList<String>();
            File[] files = dir.listFiles();
            for (int i = 0; files != null && i < files.length; i++) lines.addAll(Files.readAllLines(files[i].toPath(), StandardCharsets.UTF_8));
            for (String line : lines) if (line.endsWith(text)) return lines;
        }
        throw new AssertionError("no trace file line " + text);
    }

    private static String readLine(BufferedReader in) throws IOException {
        String line = in.readLine();
        return line == null ? null : line.replaceFirst(PREFIX, "");
    }

    private void traceTo(int port) {
        ((EditText) main.findViewById(R.id.edittext_networktraces_adress)).setText("127.0.0.1");
        ((EditText) main.findViewById(R.id.edittext_networktraces_port)).setText(Integer.toString(port));
        tap(R.id.checkbox_networktrace);
    }

    @Test
    public void theTesterSwitchesTracesOnAndTheLinesReachLogFileAndServer() throws Exception {
        main = AppHost.openDebugPage();
        engineTraces("to logcat");
        assertTrue(logcat().get(logcat().size() - 1).matches(PREFIX + "to logcat"));

        tap(R.id.checkbox_filetrace);
        fileWorkerReady();
        engineTraces("to the file");
        List<String> file = traceFileUntil("to the file");
        assertTrue(file.toString(), file.get(file.size() - 1).matches(PREFIX + "to the file"));

        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(10000);
            traceTo(server.getLocalPort());
            engineTraces("to the server");
            engineTraces("line one\nline two");
            try (Socket client = server.accept()) {
                client.setSoTimeout(10000);
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                assertEquals("to the server", readLine(in));
                assertEquals("line one", readLine(in));
                assertEquals("line two", readLine(in));
                tap(R.id.checkbox_networktrace);
                assertEquals("switching off closes the connection", null, in.readLine());
            }
        }
        tap(R.id.checkbox_filetrace);
        assertTrue(Engine.requests().toString(), Engine.requests().toString().contains("SocketCancel"));
    }

    @Test
    public void switchedOffTracesStayQuietAndLinesWaitForTheServer() throws Exception {
        main = AppHost.openDebugPage();
        tap(R.id.checkbox_logcattrace);
        engineTraces("not to logcat");
        assertFalse(logcat().toString(), logcat().toString().contains("not to logcat"));
        tap(R.id.checkbox_logcattrace);

        tap(R.id.checkbox_filetrace);
        fileWorkerReady();
        engineTraces("while on");
        traceFileUntil("while on");
        tap(R.id.checkbox_filetrace);
        engineTraces("while off");
        assertFalse(traceFileUntil("while on").toString().contains("while off"));

        // nobody listens yet: the engine reports the error, the lines wait, and the app tries again
        // five seconds later
        int port;
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = probe.getLocalPort();
        }
        traceTo(port);
        engineTraces("first while disconnected");
        engineTraces("second while disconnected");
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(15000);
            try (Socket client = server.accept()) {
                client.setSoTimeout(10000);
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                assertEquals("first while disconnected", readLine(in));
                assertEquals("second while disconnected", readLine(in));
                tap(R.id.checkbox_networktrace);
            }
        }
    }
}
