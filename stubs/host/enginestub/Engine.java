// Stand-in for the native engine libGarleLin (not rebuilt): the plumbing its shadows share. Each
// request gets a fresh positive reference; its results reach the app later, on one worker thread,
// through the CGarleLin callback methods the engine calls. What reached the engine is logged for
// tests. Not a shadow itself.
package enginestub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;

import GarleLin.CGarleLin;

public final class Engine {
    private static final AtomicInteger ids = new AtomicInteger();
    private static final AtomicInteger pending = new AtomicInteger();
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private static final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
    private static volatile long stepDelayMs = 100;
    private static volatile boolean held;
    private static volatile ExecutorService worker = newWorker();
    private static Object run;

    private Engine() {
    }

    private static ExecutorService newWorker() {
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "libGarleLin stand-in");
            t.setDaemon(true);
            return t;
        });
    }

    static CGarleLin app() {
        return CGarleLin.getInstance();
    }

    /**
     * A new test (Robolectric gives each its own temp directory) gets a fresh engine, as a new
     * process would: the shadows' state is dropped at the first call of the run.
     */
    static synchronized void sameRun() {
        Object current = RuntimeEnvironment.getTempDirectory();
        if (current != run) {
            run = current;
            reset();
            ShadowUserAccount.reset();
            ShadowCallControl.reset();
            ShadowSms.reset();
            ShadowPhone2PhoneControl.reset();
            ShadowTest.reset();
            ShadowLocalAccess.reset();
            ShadowStateView.reset();
            ShadowMedia.reset();
            ShadowConnections.reset();
            ShadowSocket.reset();
        }
    }

    static void record(String request) {
        sameRun();
        requests.add(request);
    }

    /** Logs the request, writes a fresh reference into refOut[0] and returns it. */
    static int request(int[] refOut, String request) {
        int ref = ids.incrementAndGet();
        refOut[0] = ref;
        record(request + " #" + ref);
        return ref;
    }

    /** Runs the engine's answer later, on the worker, one step after the calls queued before it. */
    static synchronized void later(Runnable answer) {
        final ExecutorService w = worker;
        pending.incrementAndGet();
        w.execute(() -> {
            try {
                step();
                while (held) step();
                answer.run();
            } catch (Throwable t) {
                if (w == worker) {
                    errors.add(t);
                }
            } finally {
                if (w == worker) {
                    pending.decrementAndGet();
                }
            }
        });
    }

    /** The pause between two callbacks of one answer. */
    static void step() {
        try {
            Thread.sleep(stepDelayMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("engine stopped");
        }
    }

    /** Drops the answers not given yet (CGarleLin.Exit, and a new test). */
    static synchronized void cancel() {
        worker.shutdownNow();
        worker = newWorker();
        pending.set(0);
    }

    private static void reset() {
        cancel();
        requests.clear();
        errors.clear();
        stepDelayMs = 100;
        held = false;
    }

    // Test hooks

    /** Pause before each callback, 100 ms by default. */
    public static void setStepDelayMs(long ms) {
        sameRun();
        stepDelayMs = ms;
    }

    /**
     * While held, answers wait (and awaitIdle with them): a test lets the app's main thread run
     * first, as it does on a device while the provider's server answers. Release before idling.
     */
    public static void hold(boolean hold) {
        sameRun();
        held = hold;
    }

    /** The requests that reached the engine, in order, e.g. "StartCall 0612345678 #3". */
    public static List<String> requests() {
        sameRun();
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    /** What the app threw while the engine called it back. */
    public static List<Throwable> errors() {
        sameRun();
        synchronized (errors) {
            return new ArrayList<Throwable>(errors);
        }
    }

    /** Waits until every answer queued so far, and those they caused, has reached the app. */
    public static boolean awaitIdle(long timeoutMs) throws InterruptedException {
        sameRun();
        long end = System.currentTimeMillis() + timeoutMs;
        while (pending.get() > 0) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }
}
