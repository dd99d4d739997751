// Stand-in for the platform's date column type (stubs/, not the real platform).
package kd.bos.algo.datatype;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.algo.DataType;

public class DateType extends DataType {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "Date";
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Date) {
            return value;
        }
        if (value instanceof Long) {
            return new Date((Long) value);
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
            for (String p : patterns) {
                if (s.length() == p.replace("'", "").length()) {
                    try {
                        SimpleDateFormat f = new SimpleDateFormat(p);
                        f.setLenient(false);
                        return f.parse(s);
                    } catch (ParseException e) {
                        // try the next pattern
                    }
                }
            }
        }
        return value;
    }
}
