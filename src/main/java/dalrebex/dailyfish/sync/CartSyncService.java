package dalrebex.dailyfish.sync;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dalrebex.dailyfish.connectivity.ConnectionManager;
import dalrebex.dailyfish.connectivity.UnauthorisedAccessException;
import dalrebex.dailyfish.data.DailyfishContract;
import dalrebex.dailyfish.models.SubProduct;
import dalrebex.dailyfish.utils.SessionManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class CartSyncService extends IntentService {
    /**
     * Sent twice per handled intent, first with EXTENDED_DATA_STATUS true and then false, so
     * receivers see a start/stop pair for each queued request rather than one for the whole queue.
     */
    public static final String BROADCAST_ACTION_SYNC = "dalrebex.dailyfish.sync.BROADCAST_ACTION_SYNC";
    public static final String EXTENDED_DATA_STATUS = "dalrebex.dailyfish.sync.STATUS";
    public static final String BROADCAST_ACTION_INFO = "dalrebex.dailyfish.sync.BROADCAST_ACTION_INFO";
    /**
     * EXTENDED_DATA_INFO carries the "info" object of the fetched cart as a JSON string, sent only
     * when the cart response has no "status" key.
     */
    public static final String EXTENDED_DATA_INFO = "dalrebex.dailyfish.sync.INFO";
    //possible values of type of cart sync and request action
    private static final String ACTION_UPDATE_CART_VALUES_FROM_WEB = "dalrebex.dailyfish.sync.action.UPDATE_CART_VALUES_FROM_WEB";
    private static final String ACTION_FETCH_CART_FROM_WEB = "dalrebex.dailyfish.sync.action.FETCH_CART_FROM_WEB";
    private static final String ACTION_ADD_ALL_ITEMS_TO_WEB = "dalrebex.dailyfish.sync.action.ADD_ITEMS_TO_WEB";
    private static final String ACTION_ADD_ITEM_WEB = "dalrebex.dailyfish.sync.action.ADD_ITEM_WEB";
    private static final String ACTION_UPDATE_ITEM_WEB = "dalrebex.dailyfish.sync.action.UPDATE_ITEM_WEB";
    private static final String ACTION_DELETE_ITEM_WEB = "dalrebex.dailyfish.sync.action.DELETE_ITEM_WEB";
    private static final String ACTION_REFRESH_WEB_CART = "dalrebex.dailyfish.sync.action.REFRESH_WEB_CART";
    private static  final String ACTION_REMOVE_OUT_OF_STOCK="dalrebex.dailyfish.sync.action.REMOVE_OUT_OF_STOCK";
    private static final String EXTRA_ITEM_COUNT = "dalrebex.dailyfish.sync.extra.ITEM_COUNT";
    private static final String EXTRA_ITEM_ID = "dalrebex.dailyfish.sync.extra.ITEM_ID";

    private ConnectionManager connectionManager;
    private SessionManager sessionManager;
    private static String LOG_TAG = "CartSyncService";
    private static boolean serviceRunningStatus = false;
    private IBinder mBinder = new CartSyncBinder();

    public class CartSyncBinder extends Binder {
        public CartSyncService getService() {
            // Return this instance so clients can call public methods
            return CartSyncService.this;
        }
    }

    /**
     * IntentService runs onHandleIntent for one intent at a time on its worker thread, so the
     * handlers below never overlap within one instance.
     */
    public CartSyncService() {
        super("CartSyncService");
    }

    /**
     * Starts this service to perform update cart values from web action. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionUpdateCartValuesFromWeb(Context context) {
        Intent intent = new Intent(context, CartSyncService.class);
        intent.setAction(ACTION_UPDATE_CART_VALUES_FROM_WEB);
        context.startService(intent);
    }

    /**
     * Starts this service to perform fetch cart from web action. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionFetchCartFromWeb(Context context) {
        Intent intent = new Intent(context, CartSyncService.class);
        intent.setAction(ACTION_FETCH_CART_FROM_WEB);
        context.startService(intent);
    }
    /**
     * Starts this service to perform add all items to web action. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionAddAllItemsWeb(Context context) {
        Intent intent = new Intent(context, CartSyncService.class);
        intent.setAction(ACTION_ADD_ALL_ITEMS_TO_WEB);
        context.startService(intent);
    }
    /**
     * Starts this service to perform refresh web cart action. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionRefreshWebCart(Context context) {
        Intent intent = new Intent(context, CartSyncService.class);
        intent.setAction(ACTION_REFRESH_WEB_CART);
        context.startService(intent);
    }

    /**
     * Starts this service to perform remove out of stock items action. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionRemoveOutOfStock(Context context) {
        Intent intent = new Intent(context, CartSyncService.class);
        intent.setAction(ACTION_REMOVE_OUT_OF_STOCK);
        context.startService(intent);
    }
    /**
     * Starts this service to perform Add item to web action with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionAddItemToWeb(Context context, String itemID,String itemCount) {
        Intent intent = new Intent(context, CartSyncService.class);
        intent.setAction(ACTION_ADD_ITEM_WEB);
        intent.putExtra(EXTRA_ITEM_COUNT, itemCount);
        intent.putExtra(EXTRA_ITEM_ID,itemID);
        context.startService(intent);
    }

    /**
     * Starts this service to perform update item in web action with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionUpdateItemInWeb(Context context, String itemID,String itemCount) {
        Intent intent = new Intent(context, CartSyncService.class);
        intent.setAction(ACTION_UPDATE_ITEM_WEB);
        intent.putExtra(EXTRA_ITEM_COUNT, itemCount);
        intent.putExtra(EXTRA_ITEM_ID,itemID);
        context.startService(intent);
    }
    /**
     * Starts this service to perform delete item from web action with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionRemoveItemFromWeb(Context context, String itemID) {
        Intent intent = new Intent(context, CartSyncService.class);
        intent.setAction(ACTION_DELETE_ITEM_WEB);
        intent.putExtra(EXTRA_ITEM_ID,itemID);
        context.startService(intent);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        // The flag and both broadcasts bracket the whole handling, including a null intent, so a
        // listener always gets the false broadcast after a true one.
        serviceRunningStatus = true;
        // Use the status to create a new Intent.
        Intent localIntent = new Intent(BROADCAST_ACTION_SYNC).putExtra(EXTENDED_DATA_STATUS, serviceRunningStatus);
        // Broadcasts the Intent to receivers in this app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
        if (intent != null) {
            // The managers are created per intent, and every handler reads these fields, so a
            // handler must only run from here after they are set.
            connectionManager = new ConnectionManager();
            sessionManager = new SessionManager(this);
            final String action = intent.getAction();
            if (ACTION_UPDATE_CART_VALUES_FROM_WEB.equals(action)) {
                handleActionUpdateCartValuesFromWeb();
            } else if (ACTION_FETCH_CART_FROM_WEB.equals(action)) {
                handleActionFetchCartFromWeb();
            } else if (ACTION_ADD_ALL_ITEMS_TO_WEB.equals(action)) {
                // The local cart is pushed first and then replaced by the server cart, so
                // afterwards the local rows mirror whatever the server kept.
                handleActionAddAllItemsToWeb();
                handleActionFetchCartFromWeb();
            } else if (ACTION_REFRESH_WEB_CART.equals(action)) {
                // The web cart is refreshed for the store now saved in the session, and the local
                // cart is then rebuilt from the result.
                handleActionRefreshWebCart();
                handleActionFetchCartFromWeb();
            } else if (ACTION_REMOVE_OUT_OF_STOCK.equals(action)) {
                handleActionRemoveOutOfStock();
                // Removal requests are only sent when logged in, so the refetch is skipped
                // otherwise and the local rows stay as they were.
                if(sessionManager.isLoggedIn()) {
                    handleActionFetchCartFromWeb();
                }
            } else if (ACTION_ADD_ITEM_WEB.equals(action)) {
                final String itemCount = intent.getStringExtra(EXTRA_ITEM_COUNT);
                final String itemID = intent.getStringExtra(EXTRA_ITEM_ID);
                //use add when you directly want to add an item to card
                handleActionModifyWebCart(itemID, itemCount,"add");
            } else if (ACTION_UPDATE_ITEM_WEB.equals(action)) {
                final String itemCount = intent.getStringExtra(EXTRA_ITEM_COUNT);
                final String itemID = intent.getStringExtra(EXTRA_ITEM_ID);
                //use update when we need to update the quantity of an item
                handleActionModifyWebCart(itemID, itemCount,"update");
            } else if (ACTION_DELETE_ITEM_WEB.equals(action)) {
                final String itemID = intent.getStringExtra(EXTRA_ITEM_ID);
                // A removal always sends quantity "0" with type "remove".
                final String itemCount = "0";
                //type remove is used to remove an item from the cart
                handleActionModifyWebCart(itemID, itemCount,"remove");
            }
        }
        serviceRunningStatus = false;
        // Use the status to create a new Intent.
        Intent finishedIntent = new Intent(BROADCAST_ACTION_SYNC).putExtra(EXTENDED_DATA_STATUS, serviceRunningStatus);
        // Broadcasts the Intent to receivers in this app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(finishedIntent);
    }

    /**
     * Refresh the product values of the items in the local cart from the web, keeping the local quantities.
     */
    private void handleActionUpdateCartValuesFromWeb() {
        // Only entity ids are sent; the server returns current product values, and the local
        // quantities are kept from the map. An empty cart still sends a request with an empty
        // "productid" array.
        JSONObject jsonCartObject = new JSONObject();
        try {
            JSONArray cartArray = new JSONArray();
            HashMap<Integer,Integer> productIDQtyMap = getCartItemID();
            for ( Integer key : productIDQtyMap.keySet() ) {
                cartArray.put(key);

            }
            jsonCartObject.put("productid", cartArray);
            String url ="store/"+sessionManager.getStoreID()+"/infoproducts/";
            String dataPostCart = connectionManager.getJSONFromUrl(url,jsonCartObject,sessionManager.getAccessCode());
            JSONObject cartUpdate =new JSONObject(dataPostCart);
            JSONArray  data =cartUpdate.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject tempJson =data.getJSONObject(i);
                SubProduct aSubProduct = new SubProduct(tempJson.getInt("entity_id"),
                        "simple",
                        tempJson.getString("sku"),
                        tempJson.getString("name"),
                        tempJson.getInt("is_in_stock"),
                        tempJson.getInt("stock_qty"),
                        tempJson.getString("image_url"),
                        tempJson.getDouble("price"),
                        tempJson.getDouble("price"),
                        tempJson.getInt("parent_id"),
                        tempJson.getString("parent_name"),
                        tempJson.getString("parent_sku"));

                // The quantity comes from the local map, so each returned entity_id must be one
                // that was sent. updateCart only changes existing rows and never inserts.
                updateCart(aSubProduct,productIDQtyMap.get(tempJson.getInt("entity_id")));
            }
        }  catch (UnauthorisedAccessException e){
            // A rejected access code logs the user out; any other failure only prints, leaving
            // rows already updated in this loop as they are.
            sessionManager.logoutUser();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Replace the local cart with the web cart and store the cart info in the session.
     */
    private void handleActionFetchCartFromWeb() {
        HashMap<String, String> jsonParam = new HashMap<String, String>();
        try {
            String url ="store/"+sessionManager.getStoreID()+"/mycart/";
            String dataPostCart = connectionManager.getJSONFromUrl(url,
                    jsonParam,
                    sessionManager.getAccessCode());
            JSONObject cartUpdateRoot =new JSONObject(dataPostCart);
            JSONObject data = cartUpdateRoot.getJSONObject("data");
            JSONArray cartUpdatedArray = data.getJSONArray("items");
            // The local cart is cleared only after the response parsed and its "items" array was
            // found, so a network or format error leaves the old cart in place.
            deleteCart();
            for(int iterator = 0;iterator<cartUpdatedArray.length(); iterator ++){
                // Each item parses in its own try, so one malformed item is skipped instead of
                // stopping the rebuild with a half-filled cart.
                try {
                    JSONObject cartData = cartUpdatedArray.getJSONObject(iterator);
                    int productID = cartData.getInt("entity_id");
                    String sku = cartData.getString("sku");
                    String productName = cartData.getString("name");;
                    int isInStock = cartData.getInt("is_in_stock");;
                    int qtyAtHand = cartData.getInt("stock_qty");;
                    // Item images are relative; the response-level "base_url" is prefixed to each
                    // one.
                    String imageURL = data.getString("base_url")+cartData.getString("image");
                    double price =  cartData.getDouble("price");
                    double specialPrice =  cartData.getDouble("price");
                    int parentID = cartData.getInt("parent_id");
                    String parentName = cartData.getString("parent_name");
                    String parentSKU = cartData.getString("parent_sku");
                    SubProduct aSubProduct = new SubProduct(productID,
                            "simple",sku,productName,isInStock,qtyAtHand,imageURL,price,specialPrice,parentID,parentName,parentSKU);
                    int cartQuantity = cartData.getInt("qty");
                    addToCart(aSubProduct,cartQuantity);
                }catch (JSONException je){
                       je.printStackTrace();
                }
            }

            if (data.has("status")) {
                if(data.getString("status").equalsIgnoreCase("failed")) {
                }
            } else {
                // The session setters run in order, so a missing key in "info" stops the later
                // setters and the info broadcast, though the cart rows were already rebuilt.
                JSONObject info = data.getJSONObject("info");
                sessionManager.setComplimentaryStatus(info.getInt("complimentary_status"));
                sessionManager.setComplimentaryCutOffAmount(info.getInt("complimentary_cutoff_amount"));
                sessionManager.setThermalBagCount(info.getInt("tb_count"));
                sessionManager.setThermalBagStatus(info.getInt("tb_status"));
                sessionManager.setThermalBagRequired(info.getInt("tb_required"));
                sessionManager.setDeliveryChargeStatus(info.getInt("deliverycharge_status"));
                sessionManager.setShippingCutoff(info.getInt("shipping_cutoff"));
                sessionManager.setShippingCharge(info.getInt("shipping_charge"));
                Intent infoIntent =new Intent(BROADCAST_ACTION_INFO).putExtra(EXTENDED_DATA_INFO, data.getString("info"));
                LocalBroadcastManager.getInstance(this).sendBroadcast(infoIntent);
            }
        }  catch (UnauthorisedAccessException e){
            sessionManager.logoutUser();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Add all items in the local cart to the web cart.
     */
    private void  handleActionAddAllItemsToWeb(){
        // Rows are read in _id order and each becomes an "add" entry; an empty or unreadable cart
        // still posts an empty "products" array.
        Cursor cartCursor =getContentResolver().query(DailyfishContract.CartEntry.CONTENT_URI,
                null,
                null,
                null,
                "_id");
        JSONObject mainJsonCartObject = new JSONObject();
        JSONArray cartArray= new JSONArray();
        try {
            if (cartCursor != null ) {
                if(!cartCursor.isClosed() && cartCursor.getCount() > 0){
                    if (cartCursor.moveToFirst()){
                        do{
                            JSONObject jCart = new JSONObject();
                            // entity_id and qty are read and sent as strings.
                            jCart.put("entity_id",cartCursor.getString(cartCursor.getColumnIndex("entity_id")));
                            jCart.put("qty", cartCursor.getString(cartCursor.getColumnIndex("qty")));
                            //add will be the type of the items
                            jCart.put("type","add");
                            cartArray.put(jCart);
                        }while (cartCursor.moveToNext());
                    }
                }
            }
            mainJsonCartObject.put("products", cartArray);
            cartCursor.close();
            String url ="store/"+sessionManager.getStoreID()+"/addcart";
            String dataPostCart = connectionManager.getJSONFromUrl(url,
                    mainJsonCartObject,
                    sessionManager.getAccessCode());
        } catch (UnauthorisedAccessException e){
            sessionManager.logoutUser();
        }  catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Send a single item change of the local cart to the server side cart.
     */
    private void  handleActionModifyWebCart(String itemID,String itemCount,String itemAction){

        // The quote id is sent with every single-item change, and the one returned in
        // "info.quoteId" replaces it, so each call carries the id from the previous response.
        JSONObject mainJsonCartObject = new JSONObject();
        try {
            mainJsonCartObject.put("entity_id",itemID);
            mainJsonCartObject.put("qty", itemCount);
            mainJsonCartObject.put("type",itemAction);
            if(sessionManager != null) {
                mainJsonCartObject.put("quote_id", sessionManager.getQuoteId());
            }
            String url ="store/"+sessionManager.getStoreID()+"/newcart/";
            String dataPostCart = connectionManager.getJSONFromUrl(url,
                    mainJsonCartObject,
                    sessionManager.getAccessCode());
            JSONObject data = new JSONObject(dataPostCart).getJSONObject("data");
            // Logging the message from the server
            Log.e("message",data.getString("message"));

         //taking the quoteId from the info

            String quote_id=null;
            // If the response lacks "message" or "info.quoteId", the exception is caught below and
            // the stored quote id stays unchanged.
            quote_id = data.getJSONObject("info").getString("quoteId");
            Log.e("Quote_id",quote_id);
            Log.d("QQQQQ",quote_id);

         //setting quoteId in the session

            sessionManager.setQuoteId(quote_id);
            Log.e("ModifyWebCart",dataPostCart);
        } catch (UnauthorisedAccessException e){
            // A rejected access code logs the user out; other failures are only printed, so
            // callers in a loop keep going with the next item.
            sessionManager.logoutUser();
        }  catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Handle  refresh web cart on the change of store
     */
    private void  handleActionRefreshWebCart(){

        JSONObject mainJsonCartObject = new JSONObject();
        try {
            mainJsonCartObject.put("type","storechange");
            // The store id is read from the session here, so the new store must already be saved
            // before this action is started.
            String url ="store/"+sessionManager.getStoreID()+"/newcart/";
            String dataPostCart = connectionManager.getJSONFromUrl(url,
                    mainJsonCartObject,
                    sessionManager.getAccessCode());
        } catch (UnauthorisedAccessException e){
            sessionManager.logoutUser();
        }  catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Remove the local cart items that are out of stock or have no stock quantity from the web cart.
     */
    private void handleActionRemoveOutOfStock(){
        Cursor cartCursor =getContentResolver().query(DailyfishContract.CartEntry.CONTENT_URI,
                null,
                null,
                null,
                "_id");
        try {
            if (cartCursor != null ) {
                if(cartCursor.getCount() > 0 && !cartCursor.isClosed()){
                    if (cartCursor.moveToFirst()){
                        do{
                            // A row counts as out of stock when either is_in_stock or stock_qty is
                            // zero or less. Only the web cart is changed here; local rows are
                            // removed by the refetch that follows.
                            if(cartCursor.getInt(cartCursor.getColumnIndex("is_in_stock"))<= 0 || cartCursor.getInt(cartCursor.getColumnIndex("stock_qty"))<=0){
                               //remove this item from the web cart
                               if(sessionManager.isLoggedIn()) {
                                   // Each removal is a separate request made in row order, each
                                   // using the quote id stored by the one before it.
                                   handleActionModifyWebCart(cartCursor.getString(cartCursor.getColumnIndex("entity_id")),"0","remove");
                               }
                            }

                        }while (cartCursor.moveToNext());
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }


    }
    /**
     * qty stores the cart quantity, while stock_qty stores the stock figure from the product.
     */
    private void addToCart(SubProduct productToAdd, int quantity) {
        ContentValues values = new ContentValues();
        values.put("product_name", productToAdd.getName());
        values.put("sku", productToAdd.getSku());
        values.put("entity_id",productToAdd.getEntityId());
        values.put("price", productToAdd.getPrice());
        values.put("qty", quantity);
        values.put("parent_id",productToAdd.getParentId());
        values.put("parent_name",productToAdd.getParentName());
        values.put("parent_sku",productToAdd.getParentSKU());
        values.put("is_in_stock",productToAdd.getIsInStock());
        values.put("stock_qty",productToAdd.getStockQty());
        values.put("image",productToAdd.getSmallImage());
        getContentResolver().insert(DailyfishContract.CartEntry.CONTENT_URI, values);
    }
    /**
     * Every column is overwritten, including qty with the given quantity, for all rows matching
     * the entity id; no row is added when none match.
     */
    private void updateCart(SubProduct productToUpdate, int quantity) {
        ContentValues values = new ContentValues();
        values.put("product_name", productToUpdate.getName());
        values.put("sku",productToUpdate.getSku());
        values.put("entity_id",productToUpdate.getEntityId());
        values.put("price", productToUpdate.getPrice());
        values.put("qty", quantity);
        values.put("parent_id",productToUpdate.getParentId());
        values.put("parent_name",productToUpdate.getParentName());
        values.put("parent_sku",productToUpdate.getParentSKU());
        values.put("is_in_stock",productToUpdate.getIsInStock());
        values.put("stock_qty",productToUpdate.getStockQty());
        values.put("image",productToUpdate.getSmallImage());
        //update the cart row with the product's entity id
        getContentResolver().update(DailyfishContract.CartEntry.CONTENT_URI,values,"entity_id=?",new String[]{String.valueOf(productToUpdate.getEntityId())});
    }
    private void deleteCart(SubProduct productToUpdate) {
        //delete the cart row with the product's entity id
        getContentResolver().delete(DailyfishContract.CartEntry.CONTENT_URI,"entity_id=?",new String[]{String.valueOf(productToUpdate.getEntityId())});
    }
    /**
     * A null selection deletes every cart row.
     */
    private void deleteCart() {
        //delete all rows of the cart
        getContentResolver().delete(DailyfishContract.CartEntry.CONTENT_URI,null,null);
    }
    //returns a map of EntityID and Quantity
    private HashMap<Integer,Integer> getCartItemID() {
        //projection, each entry is a column name
        String[] cartProjection = {
                "entity_id",
                "qty"
        };
        //result is sorted on the row id
        Cursor cartCursor =getContentResolver().query(DailyfishContract.CartEntry.CONTENT_URI,
                cartProjection,
                null,
                null,
                "_id");
        // If several rows share an entity_id, the last one in _id order sets the quantity in the
        // map. A null cursor gives an empty map.
        HashMap<Integer,Integer> productIDQtyMap = new HashMap<>();
        productIDQtyMap.clear();
        int entityIDColumnIndex =  0;
        if (cartCursor != null && cartCursor.moveToFirst()) {
            do {
                entityIDColumnIndex =  cartCursor.getColumnIndex("entity_id");
                productIDQtyMap.put(cartCursor.getInt(entityIDColumnIndex), cartCursor.getInt(cartCursor.getColumnIndex("qty")));
            } while (cartCursor.moveToNext());
        }
        if (cartCursor != null) {
            cartCursor.close();
        }
        return productIDQtyMap;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(LOG_TAG,"in onBind");
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.v(LOG_TAG,"in onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(LOG_TAG,"in onUnbind");
        // Returning true makes the system call onRebind instead of onBind when clients bind again.
        return true;
    }

    /**
     * @return whether the service is currently handling an intent
     */
    public static boolean getServiceRunningStatus(){return serviceRunningStatus;}
}
