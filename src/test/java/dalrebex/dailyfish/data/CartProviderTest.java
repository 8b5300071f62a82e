package dalrebex.dailyfish.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import dalrebex.dailyfish.data.DailyfishContract.CartEntry;

/**
 * The cart as the screens and CartSyncService use it: through the ContentResolver, with the
 * provider the manifest registers, the selection "entity_id=?" or null, and sort "_id".
 */
@RunWith(RobolectricTestRunner.class)
public class CartProviderTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void rowsKeepTheirOrderAndAProductMayHaveTwoRows() {
        assertNotNull(resolver.insert(CartEntry.CONTENT_URI, row(15, 1)));
        assertNotNull(resolver.insert(CartEntry.CONTENT_URI, row(12, 2)));
        // A second tap before the reload inserts the same product again; the row must be kept.
        assertNotNull(resolver.insert(CartEntry.CONTENT_URI, row(15, 3)));

        assertEquals("15x1 12x2 15x3", cart());

        // An update reaches every row of the product and reports how many changed.
        assertEquals(2, resolver.update(CartEntry.CONTENT_URI, row(15, 4), "entity_id=?", new String[]{"15"}));
        assertEquals(0, resolver.update(CartEntry.CONTENT_URI, row(99, 4), "entity_id=?", new String[]{"99"}));
        assertEquals("15x4 12x2 15x4", cart());

        Cursor cursor = resolver.query(CartEntry.CONTENT_URI, null, null, null, "_id");
        cursor.moveToFirst();
        assertEquals("Product 15", cursor.getString(cursor.getColumnIndex("product_name")));
        assertEquals(150.5, cursor.getDouble(cursor.getColumnIndex("price")), 0.001);
        assertEquals(1, cursor.getInt(cursor.getColumnIndex("is_in_stock")));
        cursor.close();
    }

    @Test
    public void deleteRemovesEveryRowOfAProductOrTheWholeCart() {
        resolver.insert(CartEntry.CONTENT_URI, row(15, 1));
        resolver.insert(CartEntry.CONTENT_URI, row(12, 2));
        resolver.insert(CartEntry.CONTENT_URI, row(15, 3));

        assertEquals(2, resolver.delete(CartEntry.CONTENT_URI, "entity_id=?", new String[]{"15"}));
        assertEquals("12x2", cart());

        // Logging out and rebuilding from the web cart both empty the cart with a null selection.
        resolver.insert(CartEntry.CONTENT_URI, row(20, 1));
        assertEquals(2, resolver.delete(CartEntry.CONTENT_URI, null, null));
        assertEquals("", cart());
    }

    /** The rows as "entity x qty", read the way CartSyncService reads them. */
    private String cart() {
        Cursor cursor = resolver.query(CartEntry.CONTENT_URI, new String[]{"entity_id", "qty"}, null, null, "_id");
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            rows.add(cursor.getInt(cursor.getColumnIndex("entity_id")) + "x" + cursor.getInt(cursor.getColumnIndex("qty")));
        }
        cursor.close();
        return String.join(" ", rows);
    }

    /** The eleven columns the screens write. */
    private static ContentValues row(int entityId, int qty) {
        ContentValues values = new ContentValues();
        values.put("product_name", "Product " + entityId);
        values.put("sku", "SKU-" + entityId);
        values.put("entity_id", entityId);
        values.put("price", 150.5);
        values.put("qty", qty);
        values.put("parent_id", 1);
        values.put("parent_name", "Parent");
        values.put("parent_sku", "P-1");
        values.put("is_in_stock", 1);
        values.put("stock_qty", 10);
        values.put("image", "https://images.example/" + entityId + ".jpg");
        return values;
    }
}
