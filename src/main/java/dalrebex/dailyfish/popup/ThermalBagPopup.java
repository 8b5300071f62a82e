/*
 * Shows a full-screen popup for the thermal bag product. A background task loads the product and
 * its variants from the store endpoint, the user picks a variant and adjusts a quantity, and the
 * choice is reported through OnPopupInteractionListener. The chosen variant lives in selected_pos
 * and the quantity in count, and updateLayout sets the visibility and text of the controls from
 * them. setCartMap seeds count from the cart and then raises it to the session's required bag
 * count, capped by stock. Confirming, cancelling and closing all end in dismissPopup, which hands
 * control back through onPopupDone.
 */
package dalrebex.dailyfish.popup;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import dalrebex.dailyfish.R;
import dalrebex.dailyfish.adapters.SubProductSpinnerAdapter;
import dalrebex.dailyfish.connectivity.ConnectionManager;
import dalrebex.dailyfish.connectivity.UnauthorisedAccessException;
import dalrebex.dailyfish.models.Product;
import dalrebex.dailyfish.models.SubProduct;
import dalrebex.dailyfish.utils.SessionManager;

import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThermalBagPopup {

    /**
     * Callbacks to the host. The position and count arguments are selected_pos and count at the
     * moment of the tap, and requestCode is passed back unchanged from the field.
     */
    public interface OnPopupInteractionListener{
        void onIncrement(View view, int pos, SubProduct subProduct, int count);
        void onDecrement(View view, int pos, SubProduct subProduct, int count);
        void onDelete(View view, int pos, SubProduct subProduct);
        void onOutOfStock(PopupWindow popupWindow, int requestCode);
        void onHaveBag(PopupWindow popupWindow, int requestCode);
        void onPopupDone(PopupWindow popupWindow, int requestCode);
    }

    /**
     * Cart quantities keyed by variant entity id. While this is null, getCartCount yields 0.
     */
    private HashMap<Integer, Integer> mCartMap = null;
    /* Member variable */
    ConnectionManager connectionManager;
    SessionManager sessionManager;
    Activity activity;
    /**
     * Passed unchanged to every popup callback.
     */
    int requestCode = 0;
    OnPopupInteractionListener popupListener;
    View popupView;

    PopupWindow popupWindow;
    /**
     * Null until the background task parses a response, so the handlers check it before touching
     * variants.
     */
    private Product product = null;
    /**
     * Index into product.getChildren(), set from the spinner. It stays 0 until a variant is
     * picked.
     */
    private int selected_pos = 0;
    /**
     * Quantity being edited and not yet committed. The tvAdd handler compares it with the cart
     * quantity to choose a callback.
     */
    private int count = 0;
    /* UI element */
    private TextView tvTitle ;
    private ImageView ivClose ;
    private LinearLayout llBackground ;
    private ImageView ivImage ;
    private Spinner spSubProducts ;
    private TextView tvRate ;
    private LinearLayout llAdd ;
    private LinearLayout flCount ;
    private ImageView ivReduce ;
    private TextView tvCount ;
    private ImageView ivAdd ;
    private TextView tvOutOfStock ;
    private TextView tvShortDescription ;
    private TextView tvDescription ;
    private LinearLayout llBottomBar ;
    private TextView tvAdd ;
    private TextView tvCancel ;


    /**
     * Builds the window and wires the handlers, then starts the load. The popup is not shown until
     * showPopUpWindow is called.
     */
    public ThermalBagPopup(Activity activity, OnPopupInteractionListener popupListener){
        this.activity = activity;
        this.popupListener = popupListener;
        connectionManager = new ConnectionManager();
        sessionManager = new SessionManager(activity);

        LayoutInflater inflater = (LayoutInflater) activity.getBaseContext()
                .getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.popup_thermal_bag, null);

        // Initiate popup window
        popupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // Focusable so the window takes input, and adjust-resize lets the content shrink when the
        // soft keyboard opens.
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setFocusable(true);
        popupWindow.update();
        tvTitle = (TextView) popupView.findViewById(R.id.tv_title);
        ivClose = (ImageView)popupView.findViewById(R.id.iv_close);
        llBackground = (LinearLayout)popupView.findViewById(R.id.ll_background);
        ivImage = (ImageView)popupView.findViewById(R.id.iv_image);
        spSubProducts = (Spinner)popupView.findViewById(R.id.sp_sub_products);
        tvRate = (TextView)popupView.findViewById(R.id.tv_rate);
        llAdd = (LinearLayout)popupView.findViewById(R.id.ll_add);
        flCount = (LinearLayout)popupView.findViewById(R.id.fl_count);
        ivReduce = (ImageView)popupView.findViewById(R.id.iv_reduce);
        tvCount = (TextView)popupView.findViewById(R.id.tv_count);
        ivAdd = (ImageView)popupView.findViewById(R.id.iv_add);
        tvOutOfStock = (TextView)popupView.findViewById(R.id.tv_out_of_stock);
        tvShortDescription = (TextView)popupView.findViewById(R.id.tv_short_description);
        tvDescription = (TextView)popupView.findViewById(R.id.tv_description);
        llBottomBar = (LinearLayout)popupView.findViewById(R.id.ll_bottom_bar);
        tvAdd = (TextView)popupView.findViewById(R.id.tv_add);
        tvCancel = (TextView)popupView.findViewById(R.id.tv_cancel);
        tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    // Buying needs a loaded product whose selected variant has both a positive
                    // stock quantity and a positive in-stock flag; otherwise the host hears
                    // onOutOfStock.
                    if(product != null && product.getChildren().get(selected_pos) != null
                            && product.getChildren().get(selected_pos).getStockQty() > 0
                            && product.getChildren().get(selected_pos).getIsInStock() > 0) {
                        // Compares the edited count with what is already in the cart. With 2 in
                        // the cart, count 3 calls onIncrement, count 1 calls onDecrement and count
                        // 0 calls onDelete. An equal count also takes the onIncrement branch.
                        if(count >= getCartCount()){
                            popupListener.onIncrement(view,selected_pos, product.getChildren().get(selected_pos),count);
                        }else if(count > 0){
                            popupListener.onDecrement(view,selected_pos, product.getChildren().get(selected_pos),count);
                        }else if(count == 0){
                            popupListener.onDelete(view,selected_pos, product.getChildren().get(selected_pos));
                        }

                    }else{
                        popupListener.onOutOfStock(popupWindow,requestCode);
                    }
                    // Runs after either branch, so onPopupDone follows the add or out-of-stock
                    // callback. An exception skips this call and the popup stays open.
                    dismissPopup();
                }catch (Exception e){
                }

            }
        });
        // product is still null here because the load is only queued at the end of the
        // constructor, so this sets count to 0.
        count = getCartCount();
        tvCancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onHaveBag is reported before dismissPopup fires onPopupDone.
                popupListener.onHaveBag(popupWindow, requestCode);
                dismissPopup();
            }
        });
        llAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Caps the count at the variant's stock. With stock 3 and count 3, a tap leaves it
                // at 3. Before the product has loaded, a tap changes nothing.
                if(product != null && product.getChildren().get(selected_pos).getStockQty() >= count + 1){
                    count ++;
                }
                updateLayout();
            }
        });

        ivAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same stock cap as the add button above, applied to the plus icon of the counter.
                if(product != null && product.getChildren().get(selected_pos).getStockQty() >= count + 1){
                    count ++;
                }
                updateLayout();
            }
        });

        ivReduce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Floors count at 0. Reaching 0 makes updateLayout swap the counter back for the
                // add button.
                if(count - 1 >= 0){
                    count--;
                }
                updateLayout();
            }
        });

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing reports no add or cancel callback, only the onPopupDone that
                // dismissPopup fires.
                dismissPopup();
            }
        });

        // AsyncTask runs the request off the main thread and delivers its result to onPostExecute
        // on the main thread.
        new getThermalBagDetails().execute();
    }

    /**
     * Returns the cart quantity for the selected variant's entity id. It returns 0 when the
     * product or map is missing, the product has no variants, the id is absent or its quantity is
     * not positive. Example: with the map {42: 3} and a selected variant whose id is 42, it
     * returns 3.
     */
    private int getCartCount(){
        if(product!= null && product.getChildren().size() > 0 &&
                mCartMap != null && mCartMap.get(product.getChildren().get(selected_pos).getEntityId()) != null &&
                mCartMap.get(product.getChildren().get(selected_pos).getEntityId()) > 0){
            return mCartMap.get(product.getChildren().get(selected_pos).getEntityId());
        }else{
            return 0;
        }
    }

    /**
     * Method to update layout styles and information.
     */
    private void updateLayout(){

        // Before the product loads, the only effect is hiding the short description at the end.
        if(product != null){
            Picasso.with(activity)
                    .load(product.getImageUrl())
                    .config(Bitmap.Config.RGB_565)
                    .error(R.drawable.product_ph)
                    .placeholder(R.drawable.product_ph)
                    .into(ivImage);
            tvTitle.setText(product.getName());
            if(product.getChildren().size() > 0){
                spSubProducts.setVisibility(View.VISIBLE);
                // A variant counts as available only when both its in-stock flag and its stock
                // quantity are positive. Otherwise only the out-of-stock label shows.
                if(product.getChildren().get(selected_pos).getIsInStock() > 0 && product.getChildren().get(selected_pos).getStockQty() > 0){
                    tvOutOfStock.setVisibility(View.INVISIBLE);
                    tvRate.setVisibility(View.VISIBLE);
                    // count decides between the add button and the counter: 0 shows the button and
                    // any positive value shows the counter.
                    if(count > 0){
                        llAdd.setVisibility(View.INVISIBLE);
                        flCount.setVisibility(View.VISIBLE);
                    }else{
                        llAdd.setVisibility(View.VISIBLE);
                        flCount.setVisibility(View.INVISIBLE);
                    }
                }else{
                    tvOutOfStock.setVisibility(View.VISIBLE);
                    flCount.setVisibility(View.INVISIBLE);
                    llAdd.setVisibility(View.INVISIBLE);
                    tvRate.setVisibility(View.INVISIBLE);
                }
                tvRate.setText(activity.getResources().getString(R.string.format_price, product.getChildren().get(selected_pos).getPrice()));
                tvCount.setText(activity.getResources().getString(R.string.format_integers, count));
                tvDescription.setText(product.getChildren().get(0).getDescription());
                tvShortDescription.setText(product.getDescription());
            }else{
                // With no variants, the spinner and purchase controls are hidden and the product
                // is shown as out of stock.
                spSubProducts.setVisibility(View.INVISIBLE);
                tvOutOfStock.setVisibility(View.VISIBLE);
                flCount.setVisibility(View.INVISIBLE);
                llAdd.setVisibility(View.INVISIBLE);
                tvRate.setVisibility(View.INVISIBLE);
            }
        }
        // Runs whether or not the product has loaded, so the short description stays hidden even
        // though its text is set above.
        tvShortDescription.setVisibility(View.GONE);
    }

    /**
     * For count to reflect the cart, call this after the product loads. Before that, getCartCount
     * returns 0 and getThermalBagRequired does nothing.
     */
    public void setCartMap(HashMap<Integer, Integer> cartMap){
        mCartMap = cartMap;
        count = getCartCount();
        // Written directly because updateLayout only refreshes tvCount once the product has
        // variants.
        tvCount.setText(activity.getResources().getString(R.string.format_integers, count));
        try{
            updateLayout();
            // Runs after count is seeded from the cart, so the requirement can only raise it.
            getThermalBagRequired();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void getThermalBagRequired(){
        try{
            if(product!=null){
                Log.d("BBBB", "--------selected_pos---------: "+selected_pos);
                Log.d("BBBB", "--------count---------: "+count);
                Log.d("BBBB", "--------getThermalBagRequired---------: "+sessionManager.getThermalBagRequired());
                // Raises count to the session's required bag count when count is below it and
                // variants exist, capped at the selected variant's stock. Example: with 2
                // required, count 0 and stock 5, count becomes 2. With stock 1 it becomes 1, and
                // with count 3 nothing changes.
                if(sessionManager.getThermalBagRequired() > count &&
                        product.getChildren() != null && product.getChildren().size() != 0 ){
                    Log.d("BBBB", "--------getStockQty---------: "+product.getChildren().get(selected_pos).getStockQty());

                    if(product.getChildren().get(selected_pos).getStockQty() >= sessionManager.getThermalBagRequired()){
                        count = sessionManager.getThermalBagRequired();
                    }else{
                        count = product.getChildren().get(selected_pos).getStockQty();
                    }
                }
                updateLayout();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Show the popup window.
     */
    public void showPopUpWindow() {
        // Dismiss the popup window if it is already opened
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        // Shows the window after 100 ms through a Handler bound to the calling thread's looper, so
        // the caller needs a looper, as the main thread has. The dismissal above calls popupWindow
        // directly and so does not fire onPopupDone.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
            }
        }, 100L);

    }

    /**
     * Dismiss popup window.
     */
    public void dismissPopup(){
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        // Fires even when the window was not showing, so every call notifies the host.
        popupListener.onPopupDone(popupWindow, requestCode);
    }

    /* AsyncTask to load the thermal bag product details */
    class getThermalBagDetails extends AsyncTask<Void,Void,Integer> {

        /**
         * Shown while the request runs and dismissed first in onPostExecute.
         */
        ProgressDialog pg;
        /**
         * Raw response, written in the background and read in onPostExecute.
         */
        String result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pg = new ProgressDialog(activity);
            pg.show();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            HashMap<String, String> nameValuePairs = new HashMap<String, String>();
            try {
                // Returns 0 on success, -2 when access is refused and -1 on any other failure, for
                // onPostExecute to act on.
                result = connectionManager.getJSONFromUrl("store/"+sessionManager.getStoreID() + "/thermalbag", nameValuePairs, sessionManager.getAccessCode());
            } catch (UnauthorisedAccessException ue){
                return -2;
            }catch (Exception e){
                e.printStackTrace();
                return -1;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            pg.dismiss();
            // -1 leaves product null and the popup empty, -2 logs the user out, and 0 parses
            // result if it is not null.
            if(integer != -1){
                if(integer == -2){
                    sessionManager.logoutUser();
                }else if(result != null){
                    try {
                        JSONObject topObj = new JSONObject(result);
                        JSONObject dataObj = topObj.getJSONObject("data");
                        int entity_id =dataObj.getInt("entity_id");
                        String type_id = dataObj.getString("type_id");
                        String sku = dataObj.getString("sku");
                        String name = dataObj.getString("name");
                        String img = dataObj.getString("image_url");
                        double price = dataObj.getDouble("price");
                        double special_price = dataObj.getDouble("special_price");
                        // product is assigned before the variants are parsed, so a JSONException
                        // on a later key leaves a product holding only the variants read so far.
                        product  = new Product( entity_id,  type_id,  sku,  name,  "",  1,  img,  price,  special_price);
                        String description = dataObj.getString("description");
                        product.setDescription(description);
                        JSONArray subItemsArr = dataObj.getJSONArray("sub_products");
                        for (int i = 0; i < subItemsArr.length(); i++){
                            JSONObject subItemDetailsObj = subItemsArr.getJSONObject(i);
                            int sub_entity_id = subItemDetailsObj.getInt("entity_id");
                            String sub_type_id = subItemDetailsObj.getString("type_id");
                            String sub_sku = subItemDetailsObj.getString("sku");
                            String sub_name = subItemDetailsObj.getString("name");
                            int is_in_stock = subItemDetailsObj.getInt("is_in_stock");
                            int stock_qty = subItemDetailsObj.getInt("stock_qty");
                            String sub_img = subItemDetailsObj.getString("small_image");
                            double sub_price = subItemDetailsObj.getDouble("price");
                            double sub_special_price = subItemDetailsObj.getDouble("price");
                            String sub_description = subItemDetailsObj.getString("description");
                            SubProduct subProduct = new SubProduct( sub_entity_id,  sub_type_id,  sub_sku,  sub_name,  is_in_stock,
                                    stock_qty,  sub_img,  sub_price,  sub_special_price, product.getEntityId(), product.getName(), product.getSku());
                            subProduct.setDescription(sub_description);
                            product.add(subProduct);
                        }
                        // Fills the view from the loaded product before the spinner is wired,
                        // using whatever selected_pos holds at that moment.
                        updateLayout();
                        SubProductSpinnerAdapter itemSpinnerAdapter = new SubProductSpinnerAdapter(activity, product.getChildren());
                        spSubProducts.setAdapter(itemSpinnerAdapter);
                        spSubProducts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // Picking a variant resets count to that variant's cart quantity,
                                // then applies the bag requirement and the stock cap.
                                selected_pos = position;
                                count = getCartCount();
                                getThermalBagRequired();
                                updateLayout();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
