// Stand-in for the platform's distributed lock: one process, so locking does nothing (stubs/, not the real platform).
package kd.bos.dlock;

public class DLock implements AutoCloseable {

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public String getKey() {
        return key;
    }

    public void lock() {
    }

    public boolean tryLock() {
        return true;
    }

    public boolean tryLock(long waitMillis) {
        return true;
    }

    @Override
    public void close() {
    }
}
