/* Stand-in for the Tune SDK's TuneEvent: a named event with its revenue and items. */
package com.tune;

import java.util.List;

/**
 * Each with-setter returns this for chaining; toString is the text Tune logs.
 */
public class TuneEvent {
    private final String name;
    private String advertiserRefId;
    private double revenue;
    private List<TuneEventItem> eventItems;

    public TuneEvent(String name) { this.name = name; }

    public TuneEvent withAdvertiserRefId(String advertiserRefId) {
        this.advertiserRefId = advertiserRefId;
        return this;
    }

    public TuneEvent withRevenue(double revenue) {
        this.revenue = revenue;
        return this;
    }

    public TuneEvent withEventItems(List<TuneEventItem> eventItems) {
        this.eventItems = eventItems;
        return this;
    }

    @Override
    public String toString() { return name + " ref=" + advertiserRefId + " revenue=" + revenue + " items=" + eventItems; }
}
