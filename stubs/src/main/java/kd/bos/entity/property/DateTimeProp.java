// Stand-in for the platform's DateTimeProp: a date or date-time field (stubs/, not the real platform).
package kd.bos.entity.property;

import java.text.SimpleDateFormat;

public class DateTimeProp extends FieldProp {

    private String pattern = "yyyy-MM-dd HH:mm:ss";

    public SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat(pattern);
    }

    public void setDateFormatPattern(String pattern) {
        this.pattern = pattern;
    }
}
