/*
 * Drives SongSelect's Get More tab with three billing setups: no billing service handed over, a
 * billing component that cannot be bound, and PaidMarket, which answers every request with
 * RESULT_OK and turns each purchase request into one PURCHASED order. Each test opens the activity
 * on tab 1, taps the Intermediate Bundle 1 row in the store list, and checks the price view, the
 * purchase database and whether Greensleeves joins the built-in song list. The restore count and
 * the db_initialized preference show that transactions are restored only on the first opening.
 */
package zenrebex.musical.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import zenrebex.musical.Device;
import zenrebex.musical.R;
import zenrebex.musical.billing.Consts;
import zenrebex.musical.billing.PurchaseDatabase;

/** The Get More tab of SongSelect, with the Market's stand-in unpaid, unreachable or paid. */
@RunWith(RobolectricTestRunner.class)
public class SongSelectStoreTest
{
	/**
	 * Matched against each row's title text; BUNDLE_SONG is the song that buying the bundle adds
	 * to the built-in list.
	 */
	private static final String BUNDLE = "Intermediate Bundle 1";
	private static final String BUNDLE_SONG = "Greensleeves";

	/** A paid Market: every purchase completes. It counts the restore requests. */
	static class PaidMarket extends IMarketBillingService.Stub
	{
		/**
		 * Counts METHOD_RESTORE_TRANSACTIONS requests; the restore test expects 1 even after two
		 * openings.
		 */
		int restores;

		public Bundle sendBillingRequest(Bundle request)
		{
			String method = request.getString(Consts.BILLING_REQUEST_METHOD);
			Bundle response = new Bundle();
			// Every method, including unrecognized ones, gets the ordinal of RESULT_OK as its
			// response code.
			response.putInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, Consts.ResponseCode.RESULT_OK.ordinal());
			if (Consts.METHOD_RESTORE_TRANSACTIONS.equals(method)) {
				restores++;
			} else if (Consts.METHOD_REQUEST_PURCHASE.equals(method)) {
				// The order echoes the requested item id, so after one tap the database holds
				// "intermediate1 x1;".
				Bundle order = new Bundle();
				order.putString(Consts.BILLING_REQUEST_ITEM_ID, request.getString(Consts.BILLING_REQUEST_ITEM_ID));
				order.putInt(Consts.ORDER_PURCHASE_STATE, Consts.PurchaseState.PURCHASED.ordinal());
				ArrayList<Bundle> orders = new ArrayList<>();
				orders.add(order);
				response.putParcelableArrayList(Consts.BILLING_RESPONSE_ORDERS, orders);
			}
			return response;
		}
	}

	private static PaidMarket paidMarket()
	{
		PaidMarket market = new PaidMarket();
		// Registered under Device.MARKET_BILLING, the same component the unreachable test declares
		// unbindable.
		Device.handOver(Device.MARKET_BILLING, market);
		return market;
	}

	/** Opens SongSelect on its Get More tab once the owned items are read. */
	private static ActivityController<SongSelect> open() throws Exception
	{
		ActivityController<SongSelect> controller = Robolectric.buildActivity(SongSelect.class).setup();
		((TabHost) controller.get().findViewById(android.R.id.tabhost)).setCurrentTab(1);
		// Idles for a fixed 300 ms of wall-clock time so the owned items are read before the test
		// looks at the list.
		long end = System.currentTimeMillis() + 300;
		Device.idleUntil(() -> System.currentTimeMillis() > end);
		return controller;
	}

	/** The bundle's row in the store list. */
	private static View row(SongSelect activity)
	{
		ListView store = (ListView) activity.findViewById(R.id.store_song_list);
		// Lets the list lay out its rows first; only attached children are scanned, so the bundle
		// must be among them or an AssertionError is thrown.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < store.getChildCount(); i++) {
			View row = store.getChildAt(i);
			if (BUNDLE.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError(BUNDLE + " is not listed");
	}

	private static void tap(SongSelect activity)
	{
		ListView store = (ListView) activity.findViewById(R.id.store_song_list);
		View row = row(activity);
		// Position and id come from the list itself, so the click listener receives the same
		// values a real tap would give.
		int position = store.getPositionForView(row);
		store.performItemClick(row, position, store.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View price(SongSelect activity)
	{
		return row(activity).findViewById(R.id.price);
	}

	private static boolean listsSong(SongSelect activity, String song)
	{
		ExpandableListAdapter songs = ((ExpandableListView) activity.findViewById(R.id.built_in_song_list))
				.getExpandableListAdapter();
		for (int g = 0; g < songs.getGroupCount(); g++) {
			for (int c = 0; c < songs.getChildrenCount(g); c++) {
				// Each child of the song list is a map whose "name" entry holds the song title.
				if (song.equals(((Map<?, ?>) songs.getChild(g, c)).get("name"))) {
					return true;
				}
			}
		}
		return false;
	}

	/** The product ids in the purchase database, with their quantities. */
	private static String purchased()
	{
		PurchaseDatabase db = new PurchaseDatabase(RuntimeEnvironment.getApplication());
		Cursor cursor = db.queryAllPurchasedItems();
		String items = "";
		while (cursor.moveToNext()) {
			// One "id xquantity;" entry per row; an empty database gives "".
			items += cursor.getString(cursor.getColumnIndexOrThrow("_id")) + " x"
					+ cursor.getInt(cursor.getColumnIndexOrThrow("quantity")) + ";";
		}
		cursor.close();
		db.close();
		return items;
	}

	@Test
	public void tappingABundleLeavesItUnboughtWithItsPrice() throws Exception
	{
		Device.setUp();
		SongSelect activity = open().get();
		tap(activity);
		// With no billing service, the tap shows no dialog and leaves the price visible.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(View.VISIBLE, price(activity).getVisibility());
		assertEquals("$0.99 USD", ((TextView) price(activity)).getText().toString());
		// Nothing is recorded and the bundle's song stays unlisted.
		assertEquals("", purchased());
		assertFalse(listsSong(activity, BUNDLE_SONG));
	}

	@Test
	public void unreachableMarketShowsCantMakePurchases() throws Exception
	{
		Device.setUp();
		// Binding to the billing component then fails, which must end in the "Can't make
		// purchases" dialog.
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(Device.MARKET_BILLING);
		SongSelect activity = open().get();
		tap(activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Can't make purchases", shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void openingTheStoreRestoresOnceAndRecordsIt() throws Exception
	{
		Device.setUp();
		PaidMarket market = paidMarket();
		ActivityController<SongSelect> first = open();
		// The first opening restores once and stores db_initialized in the activity's private
		// preferences.
		assertEquals(1, market.restores);
		assertTrue(first.get().getPreferences(Context.MODE_PRIVATE).getBoolean("db_initialized", false));
		first.pause().stop().destroy();
		open();
		// The second opening finds the flag and sends no second restore.
		assertEquals(1, market.restores);
	}

	@Test
	public void paidPurchaseIsStoredAndUnlocksTheBundle() throws Exception
	{
		Device.setUp();
		paidMarket();
		ActivityController<SongSelect> controller = open();
		tap(controller.get());
		// One tap stores the bundle once, hides its price and adds its song.
		assertEquals("intermediate1 x1;", purchased());
		assertEquals(View.GONE, price(controller.get()).getVisibility());
		assertTrue(listsSong(controller.get(), BUNDLE_SONG));
		// Opened again, the store reads the purchase back from the database.
		controller.pause().stop().destroy();
		SongSelect again = open().get();
		// Reading the purchases back is not instant, so the test waits until the price is hidden.
		Device.idleUntil(() -> price(again).getVisibility() == View.GONE);
		assertEquals(View.GONE, price(again).getVisibility());
		assertTrue(listsSong(again, BUNDLE_SONG));
	}
}
