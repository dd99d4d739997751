// Stand-in for the platform's distributed lock: one process, so locking does nothing (stubs/, not the real platform).
package kd.bos.dlock;

public class DLock implements AutoCloseable {

    private DLock() {
    }

    public static DLock create(String key) {
        return new DLock();
    }

    public void lock() {
    }

    @Override
    public void close() {
    }
}
