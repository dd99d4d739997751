// Stand-in for the platform's report cache manager: one in-memory cache for the session (stubs/, not the real platform).
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public class ReportCacheManager {

    private static final ReportCacheManager INSTANCE = new ReportCacheManager();

    private final IReportCache cache = new IReportCache() {
        private final Map<String, ReportQueryParam> params = new HashMap<>();

        @Override
        public void setReportQueryParam(String pageId, ReportQueryParam queryParam) {
            params.put(pageId, queryParam);
        }
    };

    public static ReportCacheManager getInstance() {
        return INSTANCE;
    }

    public IReportCache getCache() {
        return cache;
    }
}
