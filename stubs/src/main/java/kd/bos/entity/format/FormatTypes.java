// Stand-in for the platform's format kinds (stubs/, not the real platform).
package kd.bos.entity.format;

public enum FormatTypes {
    Number, Currency
}
