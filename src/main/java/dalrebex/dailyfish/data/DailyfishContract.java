package dalrebex.dailyfish.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The app's local data: the cart, served by DailyfishProvider.
 */
public final class DailyfishContract {

    public static final String CONTENT_AUTHORITY = "dalrebex.dailyfish.provider";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
    public static final String PATH_CART = "cart";

    private DailyfishContract() {
    }

    /**
     * One row per cart line. Rows are not unique by entity_id: the screens expect that two rows
     * of one product can exist, and read them in _id order.
     */
    public static final class CartEntry implements BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CART).build();

        public static final String TABLE_NAME = "cart";

        public static final String COLUMN_ENTITY_ID = "entity_id";
        public static final String COLUMN_PRODUCT_NAME = "product_name";
        public static final String COLUMN_SKU = "sku";
        public static final String COLUMN_PRICE = "price";
        /** Quantity in the cart. */
        public static final String COLUMN_QTY = "qty";
        public static final String COLUMN_PARENT_ID = "parent_id";
        public static final String COLUMN_PARENT_NAME = "parent_name";
        public static final String COLUMN_PARENT_SKU = "parent_sku";
        /** Greater than 0 when in stock. */
        public static final String COLUMN_IS_IN_STOCK = "is_in_stock";
        /** Quantity on hand at the store. */
        public static final String COLUMN_STOCK_QTY = "stock_qty";
        /** Full image URL. */
        public static final String COLUMN_IMAGE = "image";

        private CartEntry() {
        }
    }
}
