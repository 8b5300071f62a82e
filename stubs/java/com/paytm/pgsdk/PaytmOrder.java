// Stand-in for a payment service's order type (no registry here serves the service): it only
// keeps the order parameters the app puts (MID, ORDER_ID, TXN_AMOUNT, ...).
package com.paytm.pgsdk;

import java.util.HashMap;
import java.util.Map;

public class PaytmOrder {

    private final Map<String, String> params;

    public PaytmOrder(Map<String, String> params) {
        this.params = new HashMap<>(params);
    }

    Map<String, String> getParams() {
        return params;
    }
}
