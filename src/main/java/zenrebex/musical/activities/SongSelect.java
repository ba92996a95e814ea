/*
 * Lets the user pick a song to practise and unlock more song bundles. Built-in songs come from an
 * XML resource into an expandable list, and tapping one copies its asset to a fixed file on
 * external storage, then starts LearnPiano with that file's Uri. A second tab lists a fixed
 * catalog of bundles: the free one unlocks through the ad manager's registration, the others
 * through in-app billing. The shared set mOwnedItems is filled from registration in onResume, from
 * a background read of the purchase database posted back through mHandler, and from purchase
 * callbacks; each source pushes the set into both list adapters.
 */
package zenrebex.musical.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.pontiflex.mobile.webview.sdk.AdManagerFactory;
import com.pontiflex.mobile.webview.sdk.IAdManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import zenrebex.musical.R;
import zenrebex.musical.billing.BillingService;
import zenrebex.musical.billing.Consts;
import zenrebex.musical.billing.PurchaseDatabase;
import zenrebex.musical.billing.PurchaseObserver;
import zenrebex.musical.billing.ResponseHandler;
import zenrebex.musical.pro.adapters.XMLMenuExpandableListAdapter;

public class SongSelect extends Activity
{
  /**
   * Every tapped song is copied here as current.song, and onCreate creates the directory before
   * any copy. The value is computed once when the class loads, so it keeps the external storage
   * path that was current then.
   */
  static String storagePath = Environment.getExternalStorageDirectory()
      .getAbsolutePath() + "/Android/data/zenrebex.musical/files/.practice/";

  /**
   * Passed to showDialog and matched in onCreateDialog.
   */
  private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
  
  /**
   * Preference key set once a restore-transactions request returns RESULT_OK, so later launches
   * skip the restore.
   */
  private static final String DB_INITIALIZED = "db_initialized";
  
  private SongsPurchaseObserver mSongsPurchaseObserver;
  private Handler mHandler;
  private BillingService mBillingService;
  private PurchaseDatabase mPurchaseDatabase;
  private CatalogAdapter mCatalogAdapter;
  /**
   * Skus the user may use. CatalogAdapter keeps this same instance, so it sees later additions,
   * but it only redraws when setOwnedItems is called again.
   */
  private Set<String> mOwnedItems = new HashSet<String>();
  private ListView mStoreListView;
  /**
   * Store rows in display order. The list position indexes this array directly in the click
   * handler, isEnabled and getView, so the order must match the names CatalogAdapter adds. Only
   * the sku "intro1" goes to registration; every other sku goes to billing.
   */
  private static final CatalogEntry[] CATALOG = new CatalogEntry[] {
    new CatalogEntry("intro1", "Intro Bundle 1",
                     "Amazing Grace, Ode to Joy, Twinkle Twinkle, America the Beautiful, Ave Maria, My Bonnie, & My Country 'Tis of Thee", "Free after registration"),
    new CatalogEntry("intermediate1", "Intermediate Bundle 1",
        "Auld Lang Syne, Beautiful Dreamer, Greensleeves, Yankee Doodle, Joy to the World, & Oh Susanna", "$0.99 USD"),
    new CatalogEntry("expert1", "Expert Bundle 1",
        "Canon in D & Eine Kleine Nachtmusik", "$0.99 USD"),
    new CatalogEntry("expert2", "Expert Bundle 2",
        "Fur Elise & The Entertainer", "$0.99 USD"),
  };
  ExpandableListView builtInSongList;
  ListView recordedSongList;
  IAdManager adManager;
  
  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.setTitle("Select a Song");
    setContentView(R.layout.song_select);
    // The directory must exist before the first tap writes current.song. mkdirs does nothing if it
    // is already there, and its result is ignored.
    new File(storagePath).mkdirs();

    TabHost songSelectTabs = (TabHost) findViewById(android.R.id.tabhost);
    // setup() is required before adding tabs when the TabHost is found with findViewById rather
    // than hosted by a TabActivity.
    songSelectTabs.setup();

    TabHost.TabSpec songsTab = songSelectTabs.newTabSpec("Songs");

    songsTab.setContent(R.id.built_in_song_list);
    songsTab.setIndicator("Songs", getResources().getDrawable(R.drawable.ic_tab_songs));

    TabHost.TabSpec storeTab = songSelectTabs.newTabSpec("Get More");

    storeTab.setContent(R.id.store_song_list);
    storeTab.setIndicator("Get More", getResources().getDrawable(R.drawable.ic_tab_more));

    songSelectTabs.addTab(songsTab);
    songSelectTabs.addTab(storeTab);
    
    // Built before the billing objects, since onResume and the owned-items updates cast and expand
    // this list's adapter.
    setupBuiltInList();

    // The ad manager also unlocks the free intro bundle: onResume checks its registration data,
    // and the store click starts its registration activity.
    adManager = AdManagerFactory.createInstance(this.getApplication());
    adManager.setRegistrationMode(IAdManager.RegistrationMode.RegistrationAdHoc);
    
    mHandler = new Handler();
    // Shares mHandler with doInitializeOwnedItems, which posts its database results through it.
    mSongsPurchaseObserver = new SongsPurchaseObserver(mHandler);
    mBillingService = new BillingService();
    mBillingService.setContext(this);
    mPurchaseDatabase = new PurchaseDatabase(this);
    // Must run before any owned-items update, since every update calls mCatalogAdapter.
    setupWidgets();

    ResponseHandler.register(mSongsPurchaseObserver);    
    // The answer comes back through onBillingSupported on the observer, which starts
    // restoreDatabase only when billing is supported.
    mBillingService.checkBillingSupported();
  }

  protected void onResume ()
  {
    super.onResume();
    // Valid registration data grants the free intro bundle. It is checked on every resume, so
    // returning from the registration activity unlocks it at once; adding "intro1" again changes
    // nothing because the set ignores duplicates.
    if (adManager.hasValidRegistrationData())
    {
      mOwnedItems.add("intro1");
      mCatalogAdapter.setOwnedItems(mOwnedItems);
      
      ((XMLMenuExpandableListAdapter)builtInSongList.getExpandableListAdapter()).setVisiblePacks(mOwnedItems);
      // Expands groups again after visibility changes so newly visible groups open; the group
      // count is reread from the adapter on each pass.
      for (int i = 0; i < builtInSongList.getExpandableListAdapter().getGroupCount(); i++)
      {
        builtInSongList.expandGroup(i);
      }
    }
    else
    {
      Log.i("SongSelect", "No valid registration data");
    }
  }
  
  private void setupBuiltInList ()
  {
    
    builtInSongList = (ExpandableListView) findViewById(R.id.built_in_song_list);
    // Group rows bind the "name" attribute to text1, and child rows bind name, description and
    // icon to the two-line item's views. The click handler also reads a "path" value from each
    // child map.
    builtInSongList.setAdapter(new XMLMenuExpandableListAdapter (this, getResources().getXml(R.xml.songs), R.layout.menucategoryitem, 
        new String[] { "name"}, new int[] { android.R.id.text1 }, R.layout.twolinemenuitem,
        new String[] { "name", "description", "icon" }, new int[] { R.id.title, R.id.description, R.id.icon } ));
    for (int i = 0; i < builtInSongList.getExpandableListAdapter().getGroupCount(); i++)
    {
      builtInSongList.expandGroup(i);
    }
    builtInSongList.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
    {
      
      public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
          int childPosition, long id)
      {
        Intent practice = new Intent(SongSelect.this, LearnPiano.class);
        // Each child's "path" value names an asset inside the package, copied out so LearnPiano
        // gets a file Uri. Every tap overwrites the same current.song file.
        try (InputStream is = getAssets().open(
              ((HashMap)parent.getExpandableListAdapter().getChild(groupPosition, childPosition)).get("path").toString());
            OutputStream os =
              new BufferedOutputStream(new FileOutputStream(storagePath + "current.song")))
        {
          // Copies in 1024-byte chunks. read returns how many bytes it actually read, so only that
          // many are written, and -1 ends the loop.
          byte[] data = new byte[1024];
          int count;

          while ((count = is.read(data, 0, 1024)) != -1)
          {
            os.write(data, 0, count);
          }

          // Closing before startActivity ensures the whole song is on disk when LearnPiano opens
          // it; leaving the try block closes both streams a second time.
          os.flush();
          os.close();
          is.close();
          // Uri.parse on a bare absolute path gives a Uri with no scheme whose path is that
          // absolute path.
          practice.setData(Uri.parse(storagePath + "current.song"));
          startActivity(practice);
        }
        catch (IOException e)
        {
          // A failed open or copy only prints the stack trace: LearnPiano is not started, yet the
          // click is still reported as handled.
          e.printStackTrace();
        }
        return true;
      }
      
    });
  }

  /**
   * Creates the catalog adapter for the store list and hooks up its click handling.
   */
  private void setupWidgets()
  {
    mStoreListView = (ListView) findViewById(R.id.store_song_list);
    mCatalogAdapter = new CatalogAdapter(this, CATALOG);
    mStoreListView.setAdapter(mCatalogAdapter);

    mStoreListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // Rows for owned items are disabled, so a click reaching here is always for an item not
        // yet owned.
        if (CATALOG[position].sku.equals("intro1"))
        {
          adManager.startRegistrationActivity();
        }
        else if (!mBillingService.requestPurchase(CATALOG[position].sku, null))
        {
          // A false result from requestPurchase is treated as billing being unavailable and shown
          // through the managed dialog.
          showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
        }
      }
    });
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    FlurryAgent.onEvent("SongSelect");
    // Registered here and removed in onStop, so purchase responses reach this observer only while
    // the activity is started.
    ResponseHandler.register(mSongsPurchaseObserver);
    // Rereads the purchase database on every start, so items bought while the activity was stopped
    // show up.
    initializeOwnedItems();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    FlurryAgent.onEndSession(this);
    ResponseHandler.unregister(mSongsPurchaseObserver);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // Closes what onCreate opened; nothing may use mPurchaseDatabase or mBillingService after
    // this.
    mPurchaseDatabase.close();
    mBillingService.unbind();
  }

  /**
   * If the database has not been initialized, we send a RESTORE_TRANSACTIONS request to Android
   * Market to get the list of purchased items for this user.
   */
  private void restoreDatabase()
  {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    // Defaults to false, so a first launch or cleared preferences always request a restore.
    boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
    if (!initialized)
    {
      mBillingService.restoreTransactions();
    }
  }

  /**
   * Creates a background thread that reads the database and initializes the set of owned items.
   */
  private void initializeOwnedItems()
  {
    new Thread(new Runnable()
    {
      public void run()
      {
        doInitializeOwnedItems();
      }
    }).start();
  }

  /**
   * Reads the set of purchased items from the database in a background thread and then adds those
   * items to the set of owned items in the main UI thread.
   */
  private void doInitializeOwnedItems()
  {
    // Runs off the UI thread. A null cursor leaves the owned set unchanged.
    Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
    if (cursor == null)
    {
      return;
    }

    final Set<String> ownedItems = new HashSet<String>();
    try
    {
      // Throws if the result has no _id column; the finally block still closes the cursor.
      int productIdCol = cursor.getColumnIndexOrThrow("_id");
      while (cursor.moveToNext())
      {
        String productId = cursor.getString(productIdCol);
        ownedItems.add(productId);
      }
    }
    finally
    {
      cursor.close();
    }

    // We will add the set of owned items in a new Runnable that runs on
    // the UI thread so that we don't need to synchronize access to
    // mOwnedItems.
    mHandler.post(new Runnable()
    {
      public void run()
      {
        // addAll merges rather than replaces, so "intro1" added by onResume survives a database
        // read that lacks it.
        mOwnedItems.addAll(ownedItems);
        mCatalogAdapter.setOwnedItems(mOwnedItems);
        ((XMLMenuExpandableListAdapter)builtInSongList.getExpandableListAdapter()).setVisiblePacks(mOwnedItems);
        for (int i = 0; i < builtInSongList.getExpandableListAdapter().getGroupCount(); i++)
        {
          builtInSongList.expandGroup(i);
        }
      }
    });
  }

  /**
   * Sets up the dialogs for this activity.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    // Only the billing-unavailable id builds a dialog. Activity caches managed dialogs, so this
    // runs once per id.
    switch (id)
    {
    case DIALOG_BILLING_NOT_SUPPORTED_ID:
      dialog =
          createDialog("Can't make purchases",
              "Unable to connect to Android Market in-app purchase service. This may not be supported on your device.");
      break;
    default:
      dialog = null;
      break;
    }
    return dialog;
  }

  /**
   * Creates a dialog.
   */
  private Dialog createDialog(String title, String message)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // Not cancelable, so only the OK button closes it; that button has no listener and just
    // dismisses the dialog.
    builder
        .setTitle(title)
        .setIcon(android.R.drawable.stat_sys_warning)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(android.R.string.ok, null);
    return builder.create();
  }

  /**
   * An adapter that provides custom rendering for the list of currently available songs in
   * our catalog of songs, hiding the price and disabling the row of items that are already owned.
   */
  private static class CatalogAdapter extends ArrayAdapter<String>
  {
    private CatalogEntry[] mCatalog;
    private Set<String> mOwnedItems = new HashSet<String>();

    public CatalogAdapter(Context context, CatalogEntry[] catalog)
    {
      // getView inflates rows itself; the names added below give the adapter its count, one per
      // catalog entry.
      super(context, R.layout.store_item);
      mCatalog = catalog;
      for (CatalogEntry element : catalog)
      {
        add(element.name);
      }
    }

    public void setOwnedItems(Set<String> ownedItems)
    {
      // Keeps the caller's set rather than a copy, and redraws rows so prices and enabled states
      // follow it.
      mOwnedItems = ownedItems;
      notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled()
    {
      // Return false to have the adapter call isEnabled()
      return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
      CatalogEntry entry = mCatalog[position];
      // An owned sku makes its row unclickable: for example, once "expert1" is bought, position 2
      // is disabled.
      return !mOwnedItems.contains(entry.sku);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      View row = convertView;
      if (row == null)
      {
        LayoutInflater inflater =
            (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the layout root's layout params are not applied. Recycled
        // rows skip this step.
        row = inflater.inflate(R.layout.store_item, null);
      }

      CatalogEntry entry = mCatalog[position];
      TextView t = (TextView) row.findViewById(R.id.title);
      TextView d = (TextView) row.findViewById(R.id.description);
      TextView p = (TextView) row.findViewById(R.id.price);
      
      t.setText(entry.name);
      d.setText(entry.description);
      p.setText(entry.price);

      // The price is hidden for owned entries and shown again otherwise, because a recycled row
      // may carry the other state.
      if (mOwnedItems.contains(entry.sku))
      {
        p.setVisibility(View.GONE);
      }
      else
      {
        p.setVisibility(View.VISIBLE);
      }

      return row;
    }
  }

  /**
   * A PurchaseObserver that updates the owned items when purchases change and records
   * when the restored transactions have initialized the database.
   */
  private class SongsPurchaseObserver extends PurchaseObserver
  {
    public SongsPurchaseObserver(Handler handler)
    {
      super(SongSelect.this, handler);
    }

    @Override
    public void onBillingSupported(boolean supported)
    {
      // The restore runs only when billing works, and restoreDatabase does nothing if the database
      // was already initialized.
      if (supported)
      {
        restoreDatabase();
      }
    }

    @Override
    public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload)
    {
      // Only PURCHASED adds the item; other states leave the set as it is but still refresh both
      // lists.
      if (purchaseState == Consts.PurchaseState.PURCHASED)
      {
        mOwnedItems.add(itemId);
      }
      mCatalogAdapter.setOwnedItems(mOwnedItems);
      ((XMLMenuExpandableListAdapter)builtInSongList.getExpandableListAdapter()).setVisiblePacks(mOwnedItems);
      for (int i = 0; i < builtInSongList.getExpandableListAdapter().getGroupCount(); i++)
      {
        builtInSongList.expandGroup(i);
      }
    }

    @Override
    public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode)
    {
    }
    
    @Override
    public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode)
    {
        // Only a successful restore marks the database initialized. On failure the flag stays
        // false, so the next supported-billing check asks again.
        if (responseCode == Consts.ResponseCode.RESULT_OK) {
            // Record that we have initialized the database.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(DB_INITIALIZED, true);
            edit.commit();
        }
    }
  }

  /**
   * Each element in our catalog has:
   * - sku: The product SKU, which must match the SKU that's published in Android Market
   * - name: The name of the product
   * - description: A description of the product
   * - price: The price of the product (just for UI purposes)
   */
  private static class CatalogEntry
  {
    /**
     * Matched against purchase item ids and the owned set; "intro1" is handled separately as the
     * registration bundle.
     */
    public String sku;
    public String name;
    public String description;
    /**
     * Display text only; the purchase request sends just the sku.
     */
    public String price;

    public CatalogEntry(String sku, String name, String description, String price)
    {
      this.sku = sku;
      this.name = name;
      this.description = description;
      this.price = price;
    }
  }
}
