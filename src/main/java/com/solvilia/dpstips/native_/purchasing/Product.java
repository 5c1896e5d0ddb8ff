package com.solvilia.dpstips.native_.purchasing;

/**
 * A product as a store lists it: its id (the SKU) with the price and description the store shows.
 * The price is the store's formatted text ("$1.99"); the amount is in millionths of the currency
 * unit, kept as the store's text.
 */
public class Product {

    /**
     * What a receipt buys: one folio, or a subscription.
     */
    public enum Type {
        SINGLE,
        SUBSCRIPTION
    }

    public String id;
    public String price;
    public String priceAmountMicros;
    public String priceCurrencyCode;
    public String description;

    public Product() {}

    public Product(String id, String price, String priceAmountMicros, String priceCurrencyCode, String description) {
        this.id = id;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
        this.description = description;
    }

    @Override
    public String toString() {
        return "Product[" + id + ", " + price + "]";
    }
}
