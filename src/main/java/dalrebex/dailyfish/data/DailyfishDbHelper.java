package dalrebex.dailyfish.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import dalrebex.dailyfish.data.DailyfishContract.CartEntry;

/**
 * Creates the local database behind DailyfishProvider.
 */
public class DailyfishDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "dailyfish.db";
    private static final int DATABASE_VERSION = 1;

    public DailyfishDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + CartEntry.TABLE_NAME + " ("
                + CartEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CartEntry.COLUMN_ENTITY_ID + " INTEGER NOT NULL, "
                + CartEntry.COLUMN_PRODUCT_NAME + " TEXT, "
                + CartEntry.COLUMN_SKU + " TEXT, "
                + CartEntry.COLUMN_PRICE + " REAL, "
                + CartEntry.COLUMN_QTY + " INTEGER NOT NULL DEFAULT 0, "
                + CartEntry.COLUMN_PARENT_ID + " INTEGER, "
                + CartEntry.COLUMN_PARENT_NAME + " TEXT, "
                + CartEntry.COLUMN_PARENT_SKU + " TEXT, "
                + CartEntry.COLUMN_IS_IN_STOCK + " INTEGER, "
                + CartEntry.COLUMN_STOCK_QTY + " INTEGER, "
                + CartEntry.COLUMN_IMAGE + " TEXT)");
    }

    /**
     * The cart is a cache of the shopper's choices; a schema change starts it empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + CartEntry.TABLE_NAME);
        onCreate(db);
    }
}
