// Stand-in for the platform's application metadata cache (stubs/, not the real platform).
package kd.bos.entity;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
