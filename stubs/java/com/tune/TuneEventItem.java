/* Stand-in for the Tune SDK's TuneEventItem: one bought item of an event. */
package com.tune;

public class TuneEventItem {
    private final String name;
    private float unitPrice;
    private int quantity;

    public TuneEventItem(String name) { this.name = name; }

    public TuneEventItem withUnitPrice(float unitPrice) {
        this.unitPrice = unitPrice;
        return this;
    }

    public TuneEventItem withQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    @Override
    public String toString() { return name + " x" + quantity + " @" + unitPrice; }
}
