/*
 * Runs an external payment page in a WebView and turns where it ends up into an activity result
 * for the caller. onCreate reads the transaction URL, three callback URLs, the order id and
 * payment code from intent extras, then loads the transaction URL. MyPaymentBrowser shows a
 * progress dialog while each page loads. When a finished page's URL begins with a callback URL, it
 * finishes with RESULT_OK for success or RESULT_CANCELED for failure or cancel. A confirmed back
 * press also returns RESULT_CANCELED. Every result carries the order id and payment code whenever
 * each passes CommonUtils.isValidString.
 */
package dalrebex.dailyfish;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import dalrebex.dailyfish.popup.ProgressDialog;
import dalrebex.dailyfish.utils.CommonUtils;

public class PaymentWebviewActivity extends AppCompatActivity {

    public static final String ARG_TRANSACTION_URL = "transactionURL";

    public static final String ARG_CALLBACK_SUCCESS_URL = "callbackSuccessURL";
    public static final String ARG_CALLBACK_FAILURE_URL = "callbackFailureURL";
    public static final String ARG_CALLBACK_CANCEL_URL = "callbackCancelURL";

    public static final String ARG_PAYMENT_CODE = "payment_code";
    public static final String ARG_ORDER_ID = "order_id";

    /**
     * The result keys are the same strings as the matching ARG_ keys, so a caller reads back the
     * order id and payment code under the names it sent them with.
     */
    public static final String RESULT_PAYMENT_CODE = "payment_code";
    public static final String RESULT_ORDER_ID = "order_id";

    private Toolbar mToolbar;

    /**
     * Progress dialog created on first use by showProgress and reused for every later page load.
     */
    private ProgressDialog pg;

    private WebView wvPayment;

    private String transactionURL, callbackSuccessURL, callbackFailureURL, callbackCancelURL;
    private String paymentCode, orderID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_webview);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        if (mToolbar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        transactionURL = getIntent().getStringExtra(ARG_TRANSACTION_URL);
        callbackSuccessURL = getIntent().getStringExtra(ARG_CALLBACK_SUCCESS_URL);
        callbackFailureURL = getIntent().getStringExtra(ARG_CALLBACK_FAILURE_URL);
        callbackCancelURL = getIntent().getStringExtra(ARG_CALLBACK_CANCEL_URL);
        paymentCode = getIntent().getStringExtra(ARG_PAYMENT_CODE);
        orderID = getIntent().getStringExtra(ARG_ORDER_ID);

        wvPayment = (WebView) findViewById(R.id.wv_payment);
        wvPayment.setWebViewClient(new MyPaymentBrowser());
        open(wvPayment);
    }

    /**
     * JavaScript and automatic image loading are switched on before loading starts. Loading begins
     * at once, so transactionURL must already have been read from the intent.
     */
    public void open(WebView v) {
        v.getSettings().setLoadsImagesAutomatically(true);
        v.getSettings().setJavaScriptEnabled(true);
        v.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        v.loadUrl(transactionURL);
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(PaymentWebviewActivity.this, R.style.AppTheme_Dialog_Alert);
        builder.setTitle(R.string.payment_web_back_press_title);
        builder.setMessage(R.string.payment_web_back_press_message);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Confirming leaves with RESULT_CANCELED and the same extras a failure callback
                // sends. Choosing no only closes the dialog and keeps the payment page open.
                Intent result = new Intent();
                if (CommonUtils.isValidString(orderID)) {
                    result.putExtra(RESULT_ORDER_ID, orderID);
                }

                if (CommonUtils.isValidString(paymentCode)) {
                    result.putExtra(RESULT_PAYMENT_CODE, paymentCode);
                }
                setResult(RESULT_CANCELED, result);
                finish();
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // If a page is still loading when the screen goes away, the dialog is still showing;
        // dismissing it here keeps it from outliving the activity's window.
        showProgress(false);
    }

    /**
     * Shows or hides the single dialog. Hiding before any page has started does nothing, because
     * pg is still null then.
     */
    private void showProgress(boolean show) {
        if (show) {
            if (pg == null) {
                pg = new ProgressDialog(PaymentWebviewActivity.this);
            }
            pg.show();
        } else {
            if (pg != null) {
                pg.dismiss();
            }
        }
    }

    private class MyPaymentBrowser extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Leaves every navigation to this WebView, so redirects to a callback URL also reach
            // onPageFinished and can be matched there.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // onPageStarted can fire for each redirect; every call shows the same dialog instance
            // rather than stacking new ones.
            showProgress(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            showProgress(false);

            // Callbacks are checked in the order success, failure, cancel, by prefix. A URL that
            // is the success URL plus a query string still matches, and a URL matching two
            // callbacks counts as the first one. Pages that match none leave the activity open.
            if (CommonUtils.isValidString(callbackSuccessURL) && url.startsWith(callbackSuccessURL)) {
                Intent result = new Intent();
                if (CommonUtils.isValidString(orderID)) {
                    result.putExtra(RESULT_ORDER_ID, orderID);
                }

                if (CommonUtils.isValidString(paymentCode)) {
                    result.putExtra(RESULT_PAYMENT_CODE, paymentCode);
                }
                setResult(RESULT_OK, result);
                finish();
            } else if (CommonUtils.isValidString(callbackFailureURL) && url.startsWith(callbackFailureURL)) {
                Intent result = new Intent();
                if (CommonUtils.isValidString(orderID)) {
                    result.putExtra(RESULT_ORDER_ID, orderID);
                }

                if (CommonUtils.isValidString(paymentCode)) {
                    result.putExtra(RESULT_PAYMENT_CODE, paymentCode);
                }
                // Failure and cancel send the same code and extras, so the caller cannot tell them
                // apart from the result.
                setResult(RESULT_CANCELED, result);
                finish();
            } else if (CommonUtils.isValidString(callbackCancelURL) && url.startsWith(callbackCancelURL)) {
                Intent result = new Intent();
                if (CommonUtils.isValidString(orderID)) {
                    result.putExtra(RESULT_ORDER_ID, orderID);
                }

                if (CommonUtils.isValidString(paymentCode)) {
                    result.putExtra(RESULT_PAYMENT_CODE, paymentCode);
                }
                setResult(RESULT_CANCELED, result);
                finish();
            }
        }
    }
}
