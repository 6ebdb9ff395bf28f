/*
 * Immutable product price holding a display string, an amount in micros and a currency code, built
 * from SKU details. normalizePrice turns the micros into a currency-prefixed decimal string.
 */
package com.galtatra.inapp;

import java.util.Locale;

public class Price {
	private final String price;
	private final long priceMicros;
	private final String currencyCode;
	Price(String priceString, long priceMicros, String currencyCode) {
		this.price = priceString;
		this.priceMicros = priceMicros;
		this.currencyCode = currencyCode;
	}

	public String getPrice() {
		return price;
	}

	public long getPriceMicros() {
		return priceMicros;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	/**
	 * Divides micros by one million and formats with two decimals in Locale.ROOT: 4990000 and
	 * "USD" give "USD 4.99". If the display price is null, it returns an empty string.
	 */
	public String normalizePrice() {
		String normalizedPrice = "";
		if(price != null) {
			normalizedPrice = String.format(Locale.ROOT, "%s %.02f", currencyCode, ((double) priceMicros) / 1_000_000);
		}
		return normalizedPrice;
	}

	@Override
	public String toString() {
		return price + " ( ccy: " +currencyCode+ ", micros: " +priceMicros+")";
	}
}
