/*
 * Gives callers one lazily created shared instance whose myLock and myUnlock forward to the
 * private native Lock and Unlock methods.
 */
package GarleLin;

public class CLock {
    private static CLock instance = null;

    private CLock(){
    }

    public static CLock getInstance() {
        if(instance == null) {
            instance = new CLock();
        }
        return instance;
    }

    public void myLock() {
        this.Lock();
    }

    public void myUnlock() {
        this.Unlock();
    }

    //Native methods
    private native void Lock();
    private native void Unlock();
}
