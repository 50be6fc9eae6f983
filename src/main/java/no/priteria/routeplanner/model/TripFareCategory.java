/*
 * A named fare category and its products. The name starts null and getCategory returns it
 * unchanged, while the product list starts empty and is returned as the field itself, so changes
 * made through it stay on this category.
 */
package no.priteria.routeplanner.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A fare category (e.g. a ticket kind) with its products.
 */
public class TripFareCategory implements Serializable {

    private static final long serialVersionUID = 1L;

    private String categoryName;
    private List<TripFareProduct> products = new ArrayList<>();

    public TripFareCategory() {
    }

    public String getCategory() {
        return categoryName;
    }

    public List<TripFareProduct> getProducts() {
        return products;
    }
}
