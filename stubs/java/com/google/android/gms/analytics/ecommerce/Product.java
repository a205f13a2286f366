// Stand-in for Google Analytics v4's ecommerce Product.
package com.google.android.gms.analytics.ecommerce;

public class Product {
    private String id;
    private String name;

    public Product setId(String id) {
        this.id = id;
        return this;
    }

    public Product setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Category, price, quantity and variant are dropped, unlike the library's Product.
     */
    public Product setCategory(String category) {
        return this;
    }

    public Product setPrice(double price) {
        return this;
    }

    public Product setQuantity(int quantity) {
        return this;
    }

    public Product setVariant(String variant) {
        return this;
    }

    @Override
    public String toString() {
        return id + ":" + name;
    }
}
