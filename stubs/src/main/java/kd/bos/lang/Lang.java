// Stand-in for the platform's language enum (stubs/, not the real platform).
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US;

    public String getLangTag() {
        return name();
    }
}
