/*
 * Shows the read-only review step of checkout: the host pushes data in through the public setters,
 * and the fragment renders it into product and coupon lists, a price summary, the delivery slot
 * and the payment method. The views and both adapters exist only after onViewCreated. Setters
 * called before that hit null fields. All of them except setDeliveryCharge catch that and only
 * print it. Item clicks in both lists are deliberately ignored, so nothing flows back to the host
 * from this screen.
 */
package dalrebex.dailyfish;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.adapters.CartAppliedCouponRecyclerAdapter;
import dalrebex.dailyfish.adapters.CheckoutProductsRecyclerAdapter;
import dalrebex.dailyfish.adapters.itemdecor.DividerItemDecoration;
import dalrebex.dailyfish.utils.SessionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no data of its own beyond view references. Every value shown comes from the latest setter
 * call, and nothing is restored on view recreation.
 */
public class CheckoutOrderFragment extends Fragment {

    private SessionManager sessionManager;
    private OnFragmentInteractionListener mListener;
    private CartAppliedCouponRecyclerAdapter cartAppliedCouponRecyclerAdapter;
    private CheckoutProductsRecyclerAdapter checkoutProductsRecyclerAdapter;
    private RecyclerView rvProducts, rvDiscounts;
    private CardView cvSummary, cvDeliverySlots, cvPayment;
    private LinearLayout llDiscounts, llSubTotal, llCreditBalance, llFishCoins, llDiscountAmount,
            llDeliveryCharges, llGrandTotal;
    private TextView tvItemCount, tvDiscounts, tvSubTotal, tvCreditBalance,
            tvFishCoins, tvDiscountAmount, tvGrandTotal, tvDeliveryDate, tvDeliverySlot, tvDeliveryCharges,
            tvPaymentMethod;


    public CheckoutOrderFragment() {
        // Required empty public constructor
    }

    public static CheckoutOrderFragment newInstance() {
        return new CheckoutOrderFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance, before any view exists, so it survives view teardown
        // and recreation.
        sessionManager = new SessionManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_checkout_order, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvItemCount = (TextView) view.findViewById(R.id.tv_item_count);
        rvProducts = (RecyclerView) view.findViewById(R.id.rv_products);
        cvSummary = (CardView) view.findViewById(R.id.cv_summary);
        llDiscounts = (LinearLayout) view.findViewById(R.id.ll_discounts);
        tvDiscounts = (TextView) view.findViewById(R.id.tv_discounts);
        rvDiscounts = (RecyclerView) view.findViewById(R.id.rv_discounts);
        llSubTotal = (LinearLayout) view.findViewById(R.id.ll_sub_total);
        tvSubTotal = (TextView) view.findViewById(R.id.tv_sub_total);
        llDeliveryCharges = (LinearLayout) view.findViewById(R.id.ll_delivery_charges);
        tvDeliveryCharges = (TextView) view.findViewById(R.id.tv_delivery_charges);
        llCreditBalance = (LinearLayout) view.findViewById(R.id.ll_credit_balance);
        tvCreditBalance = (TextView) view.findViewById(R.id.tv_credit_balance);
        llFishCoins = (LinearLayout) view.findViewById(R.id.ll_fish_coins);
        tvFishCoins = (TextView) view.findViewById(R.id.tv_fish_coins);
        llDiscountAmount = (LinearLayout) view.findViewById(R.id.ll_discount_amount);
        tvDiscountAmount = (TextView) view.findViewById(R.id.tv_discount_amount);
        llGrandTotal = (LinearLayout) view.findViewById(R.id.ll_grand_total);
        tvGrandTotal = (TextView) view.findViewById(R.id.tv_grand_total);
        cvDeliverySlots = (CardView) view.findViewById(R.id.cv_delivery_slots);
        tvDeliveryDate = (TextView) view.findViewById(R.id.tv_delivery_date);
        tvDeliverySlot = (TextView) view.findViewById(R.id.tv_delivery_slot);
        cvPayment = (CardView) view.findViewById(R.id.cv_payment);
        tvPaymentMethod = (TextView) view.findViewById(R.id.tv_payment_method);

        // The false flag is passed to the coupon adapter for this read-only list; the slot
        // fragment's removal flow does not apply here.
        cartAppliedCouponRecyclerAdapter = new CartAppliedCouponRecyclerAdapter(getActivity(),false);
        rvDiscounts.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvDiscounts.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        rvDiscounts.setAdapter(cartAppliedCouponRecyclerAdapter);
        // An empty listener is set so a tap on an applied coupon does nothing on this review
        // screen.
        cartAppliedCouponRecyclerAdapter.setOnItemClickListener(new CartAppliedCouponRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Do nothing
            }
        });

        checkoutProductsRecyclerAdapter = new CheckoutProductsRecyclerAdapter(getActivity());
        rvProducts.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvProducts.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        rvProducts.setAdapter(checkoutProductsRecyclerAdapter);
        checkoutProductsRecyclerAdapter.setOnItemClickListener(new CheckoutProductsRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Do nothing
            }
        });
    }


    /**
     * Declared for hosts; onAttach enforces that the host activity implements it.
     */
    public interface OnFragmentInteractionListener {
        void onAmountUpdate(double total, int itemCount);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time if the host does not implement the listener, rather than later
        // on first use.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to a detached activity.
        mListener = null;
    }


    /**
     * Hands the raw product JSON and the image base URL to the adapter. The adapter, not this
     * fragment, decides how items are parsed and bound.
     */
    public void setProductArray(JSONArray jsonArray, String baseURL){
        try {
            checkoutProductsRecyclerAdapter.setItemList(jsonArray);
            checkoutProductsRecyclerAdapter.setBaseURL(baseURL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the date and slot lines through formatted string resources. The date line is written
     * twice: first with the raw string, then, if it parses as "yyyy-MM-dd hh:mm:ss", rewritten as
     * "MMM dd,yyyy" (for example "2020-01-05 10:00:00" becomes "Jan 05,2020"). When parsing fails,
     * the raw value stays shown.
     */
    public void setShipmentMethod(String date, String slot){
        try {
            tvDeliveryDate.setText(getResources().getString(R.string.format_shipping_arrival_date,date));
            tvDeliverySlot.setText(getResources().getString(R.string.format_shipping_arrival_slot,slot));

            // The inner catch keeps a bad date format from skipping the final setText. The date
            // variable then still holds the original text.
            try {
                Date parsedDate=new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse(date);  // parse date
                date=new SimpleDateFormat("MMM dd,yyyy").format(parsedDate);  // reformat date for display
            } catch (ParseException e) {
                e.printStackTrace();
            }
            tvDeliveryDate.setText(getResources().getString(R.string.format_shipping_arrival_date,date));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The whole discounts block is hidden when the coupon array yields no items. For example, an
     * empty JSONArray gives getItemCount() 0 and sets llDiscounts to GONE.
     */
    public void setDiscountsArray(JSONArray jsonArray){
        try {
            cartAppliedCouponRecyclerAdapter.setItemList(jsonArray);
            if(cartAppliedCouponRecyclerAdapter.getItemCount()>0){
                llDiscounts.setVisibility(View.VISIBLE);
            }else{
                llDiscounts.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads six keys in order. If one is missing, getInt or getDouble throws JSONException, and
     * the fields already set keep their new values while the rest keep old ones. Prices go through
     * format_price as doubles, and the item count through format_items as an int.
     */
    public void setSummary(JSONObject jsonObject){
        try {
            tvItemCount.setText(getResources().getString(R.string.format_items,jsonObject.getInt("items_qty")));
            tvSubTotal.setText(getResources().getString(R.string.format_price,jsonObject.getDouble("subtotal")));
            tvCreditBalance.setText(getResources().getString(R.string.format_price,jsonObject.getDouble("credit_amount")));
            tvGrandTotal.setText(getResources().getString(R.string.format_price,jsonObject.getDouble("grand_total")));
            tvDiscountAmount.setText(getResources().getString(R.string.format_price,jsonObject.getDouble("discount")));
            tvFishCoins.setText(getResources().getString(R.string.format_price,jsonObject.getDouble("fish_coins")));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only Resources.NotFoundException is caught here. Calling this before onViewCreated throws to
     * the caller.
     */
    public void setDeliveryCharge(double amount){
        try {

            tvDeliveryCharges.setText(getResources().getString(R.string.format_price,amount));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the given label as-is, with no formatting resource.
     */
    public void setPaymentMethod(String payment){
        try {
            tvPaymentMethod.setText(payment);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
