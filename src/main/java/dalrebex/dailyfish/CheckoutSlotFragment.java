/*
 * Collects the customer's checkout choices: delivery date and time slot, payment method, and how
 * much wallet credit to apply. Slot and payment JSON strings plus the wallet balance arrive as
 * fragment arguments and are parsed into three adapters once the view exists. Picking a date swaps
 * the time-slot list to that date's "slots" array. Payment taps and wallet apply or remove actions
 * are forwarded to the host through OnFragmentInteractionListener. The host reads the current
 * choices back through the getSelected* methods, and it pushes updates in through setWalletAmount,
 * setAppliedWalletAmount and resetViewOnTotalUpdate.
 */
package dalrebex.dailyfish;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.adapters.PaymentMethodsRecyclerAdapter;
import dalrebex.dailyfish.adapters.SlotDateJSONRecyclerAdapter;
import dalrebex.dailyfish.adapters.SlotTimingJSONRecyclerAdapter;
import dalrebex.dailyfish.adapters.itemdecor.DividerItemDecoration;
import dalrebex.dailyfish.popup.MessagePopup;

import org.json.JSONArray;
import org.json.JSONException;

public class CheckoutSlotFragment extends Fragment {

    private static final String ARG_DELIVERY_SLOTS = "delivery_slots";
    private static final String ARG_PAYMENT_METHODS = "payment_methods";
    private static final String ARG_WALLET_AMOUNT = "wallet_amount";
    private String delivery_slots, payment_methods;
    /**
     * walletAmount is the available balance and the upper bound checked when applying.
     * appliedWallet is the amount currently applied and only changes through
     * setAppliedWalletAmount.
     */
    private double walletAmount = 0.00, appliedWallet = 0.00;
    private int quoteID;
    private OnFragmentInteractionListener mListener;
    private SlotTimingJSONRecyclerAdapter slotTimingJSONRecyclerAdapter;
    private SlotDateJSONRecyclerAdapter slotDateJSONRecyclerAdapter;
    private PaymentMethodsRecyclerAdapter paymentMethodsRecyclerAdapter;
    private LinearLayout llApplyReferral, llAppliedWallet, llRemoveWallet;
    private TextView tvApplyWallet, tvWalletApplied, tvRemoveWallet, tvWalletMessage, tvWalletBalance;
    private CardView cvSlots, cvWallet, cvPayments;
    private EditText etWallet;
    private RecyclerView rvDates, rvSlots, rvPayments;

    public CheckoutSlotFragment() {
        // Required empty public constructor
    }
    /**
     * Stores the inputs in the argument Bundle rather than in fields, so they are restored when
     * the system recreates the fragment.
     */
    public static CheckoutSlotFragment newInstance(String slot_json, String payment, Double creditAmount) {
        CheckoutSlotFragment fragment = new CheckoutSlotFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DELIVERY_SLOTS,slot_json);
        args.putString(ARG_PAYMENT_METHODS,payment);
        args.putDouble(ARG_WALLET_AMOUNT,creditAmount);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, the string fields stay null and walletAmount stays 0.00.
        if (getArguments() != null) {
            delivery_slots = getArguments().getString(ARG_DELIVERY_SLOTS);
            payment_methods = getArguments().getString(ARG_PAYMENT_METHODS);
            walletAmount = getArguments().getDouble(ARG_WALLET_AMOUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_checkout_slot, container, false);
    }

    @Override
    public void onViewCreated(View view,Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);

        cvSlots = (CardView) view.findViewById(R.id.cv_slots);
        rvDates = (RecyclerView) view.findViewById(R.id.rv_dates);
        rvSlots = (RecyclerView) view.findViewById(R.id.rv_slots);
        cvWallet = (CardView) view.findViewById(R.id.cv_wallet);
        tvWalletBalance = (TextView) view.findViewById(R.id.tv_wallet_balance);
        llApplyReferral = (LinearLayout) view.findViewById(R.id.ll_apply_referral);
        llAppliedWallet = (LinearLayout) view.findViewById(R.id.ll_applied_wallet);
        tvApplyWallet = (TextView) view.findViewById(R.id.tv_apply_wallet);
        llRemoveWallet = (LinearLayout) view.findViewById(R.id.ll_remove_wallet);
        tvWalletApplied = (TextView) view.findViewById(R.id.tv_wallet_applied);
        tvRemoveWallet = (TextView) view.findViewById(R.id.tv_remove_wallet);
        tvWalletMessage = (TextView) view.findViewById(R.id.tv_wallet_message);
        cvPayments = (CardView) view.findViewById(R.id.cv_payments);
        rvPayments = (RecyclerView) view.findViewById(R.id.rv_payments);
        etWallet = (EditText) getView().findViewById(R.id.et_wallet);
        // Limits the keyboard to unsigned decimals such as "12.50". The click handler still has to
        // reject what Double.valueOf cannot parse.
        etWallet.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        LinearLayoutManager horizontalLayoutManager
                = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        rvDates.setLayoutManager(horizontalLayoutManager);
        // The null checks keep the same adapter instances across view recreation, so earlier
        // selections survive while the fragment instance lives.
        if(slotDateJSONRecyclerAdapter==null) {
            slotDateJSONRecyclerAdapter = new SlotDateJSONRecyclerAdapter(getActivity());
        }
        slotDateJSONRecyclerAdapter.setOnItemClickListener(new SlotDateJSONRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    // Replaces the time-slot list with the tapped date's "slots" array. If that
                    // key is missing, the JSONException is swallowed and the previous date's slots
                    // stay visible.
                    slotTimingJSONRecyclerAdapter.setItemList(slotDateJSONRecyclerAdapter.getSelectedJSON().getJSONArray("slots"));
                } catch (JSONException e) {
                }
            }
        });
        rvDates.setAdapter(slotDateJSONRecyclerAdapter);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(),2);
        rvSlots.setLayoutManager(gridLayoutManager);
        if(slotTimingJSONRecyclerAdapter==null){
            slotTimingJSONRecyclerAdapter = new SlotTimingJSONRecyclerAdapter(getActivity());
        }
        rvSlots.setAdapter(slotTimingJSONRecyclerAdapter);

        if (paymentMethodsRecyclerAdapter == null){
            paymentMethodsRecyclerAdapter = new PaymentMethodsRecyclerAdapter(getActivity());
        }
        paymentMethodsRecyclerAdapter.setOnItemClickListener(new PaymentMethodsRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Any payment tap immediately reports the newly selected key to the host, which
                // may be null if no item is selected.
                updatePaymentMethord(getSelectedPaymentKey());
            }
        });
        rvPayments.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvPayments.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        rvPayments.setAdapter(paymentMethodsRecyclerAdapter);

        tvApplyWallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Rejects amounts above the balance with a popup. For example, with
                    // walletAmount 50.0, "60" is refused and "20" sends applyCredit(20.0). Empty
                    // or non-numeric text makes Double.valueOf throw NumberFormatException, which
                    // the catch below turns into the same error popup.
                    double enteredAmount = Double.valueOf(etWallet.getText().toString());
                    if (enteredAmount > walletAmount){
                        MessagePopup messagePopup = new MessagePopup(getActivity());
                        messagePopup.showPopUpWindow(getString(R.string.error_enter_value));
                    }
                    else{
                        applyCredit(enteredAmount);

                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                    MessagePopup messagePopup = new MessagePopup(getActivity());
                    messagePopup.showPopUpWindow(getResources().getString(R.string.error_enter_value));
                }
            }
        });

        tvRemoveWallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing is expressed as applying 0.00. The host is expected to respond through
                // setAppliedWalletAmount.
                applyCredit(0.00);
            }
        });

        // All three setters share one try. A malformed slot string therefore also skips loading
        // payments and the wallet balance.
        try{
            setSlotArray(new JSONArray(delivery_slots));
            setPaymentsArray(new JSONArray(payment_methods));
            setWalletAmount(walletAmount);
        } catch (JSONException e){
            e.printStackTrace();
        }

    }

    /**
     * Loads all dates and pre-fills the time slots from the first date's "slots". An empty array
     * makes getJSONObject(0) throw JSONException, which is caught, leaving the slot list
     * unchanged.
     */
    public void setSlotArray(JSONArray jsonArray){
        if(slotDateJSONRecyclerAdapter!=null){
            slotDateJSONRecyclerAdapter.setItemList(jsonArray);
        }
        try{
            if(slotTimingJSONRecyclerAdapter!=null){
                slotTimingJSONRecyclerAdapter.setItemList(jsonArray.getJSONObject(0).getJSONArray("slots"));
            }
        }catch (JSONException e){
        }
    }

    public void setPaymentsArray(JSONArray jsonArray){
        if (paymentMethodsRecyclerAdapter!=null){
            paymentMethodsRecyclerAdapter.setItemList(jsonArray);
        }
    }

    /**
     * Each getter returns null on any exception, so callers must treat null as "nothing chosen".
     * For example, no selection or a missing "value", "key" or "label" field gives null.
     */
    public String getSelectedDate(){
        try {
            return slotDateJSONRecyclerAdapter.getSelectedDate();
        } catch (Exception e) {
            return null;
        }
    }

    public String getSelectedSlot(){
        try {
            return slotTimingJSONRecyclerAdapter.getSelectedJSON().getString("value");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Also refreshes the applied-credit row from the stored appliedWallet, so the apply or remove
     * toggle stays consistent when only the balance changes. A balance of 0 or less hides the
     * wallet card and shows the empty-balance message instead.
     */
    public void setWalletAmount(double amount){
        walletAmount=amount;
        tvWalletBalance.setText(getResources().getString(R.string.format_price,amount));
        if(amount>0){
            llApplyReferral.setVisibility(View.VISIBLE);
            cvWallet.setVisibility(View.VISIBLE);
            tvWalletMessage.setText("");
        }else{
            llApplyReferral.setVisibility(View.GONE);
            cvWallet.setVisibility(View.GONE);
            tvWalletMessage.setText(getResources().getString(R.string.empty_credit_balance));
        }
        if(appliedWallet>0){
            llAppliedWallet.setVisibility(View.GONE);
            llRemoveWallet.setVisibility(View.VISIBLE);
            tvWalletApplied.setText(getResources().getString(R.string.applied_wallet,appliedWallet));
        }else{
            llAppliedWallet.setVisibility(View.VISIBLE);
            llRemoveWallet.setVisibility(View.GONE);
            tvWalletApplied.setText(getResources().getString(R.string.applied_wallet,appliedWallet));
        }
    }
    /**
     * With a positive amount, the apply row is swapped for the remove row. Zero or a negative
     * amount restores the apply row.
     */
    public void setAppliedWalletAmount(double amount){
        appliedWallet=amount;
        if(amount>0){
            llAppliedWallet.setVisibility(View.GONE);
            llRemoveWallet.setVisibility(View.VISIBLE);
            tvWalletApplied.setText(getResources().getString(R.string.applied_wallet,amount));
        }else{
            llAppliedWallet.setVisibility(View.VISIBLE);
            llRemoveWallet.setVisibility(View.GONE);
            tvWalletApplied.setText(getResources().getString(R.string.applied_wallet,amount));
        }
    }

    public void setQuoteID(int id){
        this.quoteID=id;
    }

    public String getSelectedPaymentKey(){
        try {
            return paymentMethodsRecyclerAdapter.getSelectedJSON().getString("key");
        } catch (Exception e) {
            return null;
        }
    }

    public String getSelectedPaymentName(){
        try {
            return paymentMethodsRecyclerAdapter.getSelectedJSON().getString("label");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Lets the host re-announce the current selection, for example after the payment list was
     * loaded with a preselected item.
     */
    protected void callDefaultPaymentMethod(){
        updatePaymentMethord(getSelectedPaymentKey());
    }

    /**
     * Payments are shown whenever the total is positive. On a zero or negative total, COD is
     * forced only when the card goes from visible to hidden, so repeated non-positive totals do
     * not reselect it each time.
     */
    protected void resetViewOnTotalUpdate(double grandTotal) {
        if(grandTotal>0) {
            cvPayments.setVisibility(View.VISIBLE);
        } else {
            if(cvPayments.getVisibility()==View.VISIBLE) {
                cvPayments.setVisibility(View.GONE);
                paymentMethodsRecyclerAdapter.selectCOD();
            }
        }
    }

    /**
     * Both forwarders are silent no-ops while detached, because onDetach clears mListener.
     */
    public void updatePaymentMethord(String key){
        if (mListener!=null){
            mListener.onPaymentMethodUpdate(key);
        }
    }

    public void applyCredit(double amount){
        if (mListener!=null){
            mListener.onApplyCredit(amount);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onPaymentMethodUpdate(String key);
        void onApplyCredit(double amount);
    }
}
