// Stand-in for the platform's format factory: the java.text format of a user format for a format kind (stubs/, not the real platform).
package kd.bos.entity.format;

import java.text.Format;

public class FormatFactory {

    private final FormatTypes type;

    private FormatFactory(FormatTypes type) {
        this.type = type;
    }

    public static FormatFactory get(FormatTypes type) {
        return new FormatFactory(type);
    }

    public Format getFormat(FormatObject fobj) {
        return type == FormatTypes.Currency ? fobj.getCurrencyFormat().toFormat() : fobj.getNumberFormat().toFormat("");
    }
}
