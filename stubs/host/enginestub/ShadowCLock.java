// Stand-in for the native engine libGarleLin (not rebuilt): CLock's natives as one process-wide
// reentrant lock, as the engine's own lock serialises its callbacks with the app's threads.
package enginestub;

import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.CLock;

@Implements(CLock.class)
public class ShadowCLock {
    static final ReentrantLock LOCK = new ReentrantLock();

    @Implementation
    protected void Lock() {
        LOCK.lock();
    }

    @Implementation
    protected void Unlock() {
        LOCK.unlock();
    }
}
