// Stand-in for the platform's transaction handle: nothing to commit or roll back here (stubs/, not the real platform).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
    }
}
