/* Stand-in for the Play Billing library's BillingFlowParams (v1 API): which item to buy and its type. */
package com.android.billingclient.api;

public class BillingFlowParams {
    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            params.skuType = type;
            return this;
        }

        public BillingFlowParams build() { return params; }
    }

    private String sku;
    private String skuType;

    public static Builder newBuilder() { return new Builder(); }

    public String getSku() { return sku; }

    public String getSkuType() { return skuType; }
}
