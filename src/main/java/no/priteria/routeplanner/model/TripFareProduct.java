/*
 * One priced product of a category, with its name, fare and description kept as text. The name
 * starts as an empty string, while fare and description stay null unless filled in, so callers
 * must handle null from those two.
 */
package no.priteria.routeplanner.model;

import java.io.Serializable;

/**
 * One price of a fare category: the passenger kind ("VOKSEN", "BARN", "HONNØR", "VERNEPL." or
 * other), its fare and a description.
 */
public class TripFareProduct implements Serializable {

    private static final long serialVersionUID = 1L;

    private String productName = "";
    private String productFare;
    private String productDescription;

    public TripFareProduct() {
    }

    public String getProductName() {
        return productName;
    }

    public String getFare() {
        return productFare;
    }

    public String getDescription() {
        return productDescription;
    }
}
