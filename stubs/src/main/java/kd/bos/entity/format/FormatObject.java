// Stand-in for the platform's user format: the number and currency format settings of a user (stubs/, not the real platform).
package kd.bos.entity.format;

public class FormatObject {

    private final NumberFormatObject numberFormat;
    private final CurrencyFormatObject currencyFormat;

    public FormatObject(String decimalPoint, String groupingSymbol) {
        numberFormat = new NumberFormatObject(decimalPoint, groupingSymbol);
        currencyFormat = new CurrencyFormatObject(decimalPoint, groupingSymbol);
    }

    public NumberFormatObject getNumberFormat() {
        return numberFormat;
    }

    public CurrencyFormatObject getCurrencyFormat() {
        return currencyFormat;
    }

    public static class NumberFormatObject {
        private final String decimalPoint;
        private final String groupingSymbol;
        private int minimumFractionDigits;

        NumberFormatObject(String decimalPoint, String groupingSymbol) {
            this.decimalPoint = decimalPoint;
            this.groupingSymbol = groupingSymbol;
        }

        public void setMinimumFractionDigits(int minimumFractionDigits) {
            this.minimumFractionDigits = minimumFractionDigits;
        }

        java.text.DecimalFormat toFormat(String prefix) {
            java.text.DecimalFormatSymbols symbols = new java.text.DecimalFormatSymbols();
            symbols.setDecimalSeparator(decimalPoint.charAt(0));
            symbols.setGroupingSeparator(groupingSymbol.charAt(0));
            java.text.DecimalFormat format = new java.text.DecimalFormat("#,##0", symbols);
            format.setMinimumFractionDigits(minimumFractionDigits);
            format.setMaximumFractionDigits(minimumFractionDigits);
            format.setRoundingMode(java.math.RoundingMode.HALF_UP);
            format.setPositivePrefix(prefix);
            format.setNegativePrefix(prefix + "-");
            return format;
        }
    }

    public static class CurrencyFormatObject extends NumberFormatObject {
        private String currencySymbols = "";

        CurrencyFormatObject(String decimalPoint, String groupingSymbol) {
            super(decimalPoint, groupingSymbol);
        }

        public void setCurrencySymbols(String currencySymbols) {
            this.currencySymbols = currencySymbols;
        }

        java.text.DecimalFormat toFormat() {
            return toFormat(currencySymbols);
        }
    }
}
