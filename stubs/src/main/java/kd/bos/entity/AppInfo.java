// Stand-in for the platform's application info (stubs/, not the real platform).
package kd.bos.entity;

public class AppInfo {

    private final String number;

    public AppInfo(String number) {
        this.number = number;
    }

    /** The application's id; here one app per number, so its number. */
    public String getId() {
        return number;
    }
}
