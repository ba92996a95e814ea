package zenrebex.musical.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The items bought in the Market: a row per product id ("_id") with its quantity.
 */
public class PurchaseDatabase
{
	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;
	private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";
	private static final String PURCHASED_PRODUCT_ID_COL = "_id";
	private static final String PURCHASED_QUANTITY_COL = "quantity";

	private DatabaseHelper mDatabaseHelper;

	public PurchaseDatabase(Context context)
	{
		mDatabaseHelper = new DatabaseHelper(context);
	}

	public void close()
	{
		mDatabaseHelper.close();
	}

	/** Every purchased item, with the columns "_id" (the product id) and "quantity". */
	public Cursor queryAllPurchasedItems()
	{
		return mDatabaseHelper.getReadableDatabase().query(PURCHASED_ITEMS_TABLE_NAME,
				new String[] { PURCHASED_PRODUCT_ID_COL, PURCHASED_QUANTITY_COL },
				null, null, null, null, null);
	}

	/**
	 * Stores an order's new state: a purchased item has quantity 1 (bundles are bought once), a
	 * cancelled or refunded one is removed.
	 * @return the item's quantity now
	 */
	int updatePurchase(String productId, Consts.PurchaseState purchaseState)
	{
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		if (purchaseState == Consts.PurchaseState.PURCHASED)
		{
			ContentValues values = new ContentValues();
			values.put(PURCHASED_PRODUCT_ID_COL, productId);
			values.put(PURCHASED_QUANTITY_COL, 1);
			db.replace(PURCHASED_ITEMS_TABLE_NAME, null, values);
			return 1;
		}
		db.delete(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_PRODUCT_ID_COL + "=?",
				new String[] { productId });
		return 0;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		public DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + "("
					+ PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY, "
					+ PURCHASED_QUANTITY_COL + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}
}
