package com.galtatra.utils;

import java.util.Comparator;
import java.util.Currency;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Utility method to detect the Currency Symbol.
 */
public class LSCurrencyUtil
{
    public static SortedMap<Currency,Locale> currencyLocaleMap;

    static {
        // Currencies are ordered by ISO code so the map is keyed per currency, not per instance
        // identity.
        currencyLocaleMap = new TreeMap<Currency, Locale>(new Comparator<Currency>() {
            @Override
            public int compare(Currency c1, Currency c2) {
                return c1.getCurrencyCode().compareTo(c2.getCurrencyCode());
            }
        });
        for (Locale locale : Locale.getAvailableLocales()) {
            try {
                Currency currency = Currency.getInstance(locale);
                // Each currency keeps the last available locale that uses it; that locale decides
                // how its symbol is written.
                currencyLocaleMap.put(currency, locale);
            } catch (Exception exc)
            {
                // Locale has no currency
            }
        }
    }

    /**
     *  Finds a currency symbol for a substition.
     *
     *  @param currencyCode to search the symbol for
     **/
    public static String getCurrencySymbol(String currencyCode)
    {
        if( (currencyCode == null) || (currencyCode.isEmpty()) )
            return "";

        // An unknown ISO code throws IllegalArgumentException here.
        Currency currency = Currency.getInstance(currencyCode);
        // A currency that no locale uses takes the default locale's symbol.
        Locale locale = currencyLocaleMap.containsKey(currency) ? currencyLocaleMap.get(currency) : Locale.getDefault();
        System.out.println(currencyCode + ":-" + currency.getSymbol(locale));

        // Example: for "USD" the mapped locale may give "$" instead of "US$".
        return currency.getSymbol(locale);
    }
}
