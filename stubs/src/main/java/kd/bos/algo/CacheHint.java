// Stand-in for the platform's CacheHint: how long a cached DataSet is kept (stubs/, not the real platform).
package kd.bos.algo;

import java.util.concurrent.TimeUnit;

public class CacheHint {

    private long timeout;
    private TimeUnit unit = TimeUnit.SECONDS;

    public void setTimeout(long timeout, TimeUnit unit) {
        this.timeout = timeout;
        this.unit = unit;
    }

}
