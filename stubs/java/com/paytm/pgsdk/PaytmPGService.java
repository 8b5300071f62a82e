// Stand-in for a payment service's client (no registry here serves the service): only the members
// the app calls. No payment can be made through it: every transaction ends unpaid, reported as
// cancelled (onTransactionCancel) with the order id and the status "UNPAID". It never reports a
// completed payment.
package com.paytm.pgsdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class PaytmPGService {

    private PaytmOrder order;

    private PaytmPGService() {
    }

    public static PaytmPGService getProductionService() {
        return new PaytmPGService();
    }

    /**
     * clientCertificate is not used.
     */
    public void initialize(PaytmOrder order, Object clientCertificate) {
        this.order = order;
    }

    /**
     * Answers on the main thread, as a payment screen closing would.
     */
    public void startPaymentTransaction(Context context, boolean hideHeader, boolean sendAllChecksumResponseParamsToPG,
                                        final PaytmPaymentTransactionCallback callback) {
        final Bundle response = new Bundle();
        if (order != null && order.getParams().get("ORDER_ID") != null) {
            response.putString("ORDERID", order.getParams().get("ORDER_ID"));
        }
        response.putString("STATUS", "UNPAID");
        response.putString("RESPMSG", "The payment service is not available; nothing was paid.");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onTransactionCancel("The payment service is not available", response);
            }
        });
    }
}
