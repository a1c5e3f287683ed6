/*
 * Maps a currency sign to its code by scanning a fixed table, and splits price text such as "12,50
 * €" into amount, sign and code. Signs that are not in the table map to UNKNOWN_CURRENCY.
 */
package com.obnomex.util;

public class CurrencyUtil {

    public static final String UNKNOWN_CURRENCY = "---";

    /** Base table with all currencies, the first cell is the currency code, all others are its signs */
    private static final String [][] currencyTable = {
            { "BGN", "Lv", "лв." },
            { "CHF"},
            { "CZK", "Kč", "Кч" },
            { "DKK", "Dkr", "kr" },
            { "EUR", "€"} ,
            { "GBP", "£", "GB£", "£UK"},
            { "HUF", "Ft"},
            { "NOK", "kr", "NKr"},
            { "PLN", "zł", "zl", "зл"},
            { "RON", "L" },
            { "RUB", "руб.", "Руб.", "рас. руб."},
            { "SEK", "kr"},
            { "USD", "$US", "US$", "$"}

    };


    /**
     * Rows are scanned top to bottom and the first match wins, so "kr", listed for DKK, NOK and
     * SEK, always yields DKK. The code cell also matches, so "CHF" yields CHF, and a null symbol
     * yields "---".
     */
    public static String getCurrencyCodeBySymbol(String symbol) {
        for (int i = 0; i < currencyTable.length; i++) {
            for (int j = 0; j < currencyTable[i].length; j++) {
                if (currencyTable[i][j].equals(symbol)) {
                    return currencyTable[i][0];
                }
            }
        }
        return UNKNOWN_CURRENCY;
    }

    /**
     * Splits on single whitespace characters. The first part is the amount, with its decimal comma
     * changed to a dot, and the last part is the sign. Example: "12,50 €" gives 12.5, "€" and
     * "EUR", while "12,50" alone gives sign "12,50" and code "---". Null text or an amount that
     * cannot be parsed, such as "1.234,50", returns null.
     */
    public static Price parsePriceWithSymbol(String text) {
        try {
            String[] parts = text.split("\\s");
            Price p = new Price();
            p.value = Double.parseDouble(parts[0].replace(',', '.'));
            p.currencySign = parts[parts.length - 1];
            p.currencyCode = getCurrencyCodeBySymbol(p.currencySign);
            return p;
        } catch (Throwable t) {
            return null;
        }
    }

    public static class Price {
        public double value = 0;
        public String currencySign;
        public String currencyCode = UNKNOWN_CURRENCY;

        public Price() {
        }

    }

}
