package dalrebex.dailyfish.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.ContentResolver;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import dalrebex.dailyfish.data.DailyfishContract.CartEntry;

/**
 * Serves the cart table at CartEntry.CONTENT_URI: query, insert, update and delete with a
 * selection such as "entity_id=?", or null for every row. The one helper serialises access from
 * the screens, their loaders and CartSyncService.
 */
public class DailyfishProvider extends ContentProvider {

    private static final int CART = 100;
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(DailyfishContract.CONTENT_AUTHORITY, DailyfishContract.PATH_CART, CART);
    }

    private DailyfishDbHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new DailyfishDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        checkCart(uri);
        Cursor cursor = dbHelper.getReadableDatabase().query(CartEntry.TABLE_NAME, projection, selection,
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Returns the new row's uri, or null when the row could not be written.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkCart(uri);
        long id = dbHelper.getWritableDatabase().insert(CartEntry.TABLE_NAME, null, values);
        if (id == -1) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(CartEntry.CONTENT_URI, id);
    }

    /**
     * Returns the number of rows changed.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkCart(uri);
        int count = dbHelper.getWritableDatabase().update(CartEntry.TABLE_NAME, values, selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Returns the number of rows deleted; a null selection deletes every row.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkCart(uri);
        // "1" makes SQLite report the count when every row goes.
        int count = dbHelper.getWritableDatabase().delete(CartEntry.TABLE_NAME,
                selection == null ? "1" : selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        checkCart(uri);
        return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + DailyfishContract.CONTENT_AUTHORITY + "." + DailyfishContract.PATH_CART;
    }

    private static void checkCart(Uri uri) {
        if (URI_MATCHER.match(uri) != CART) {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }
}
