package zenrebex.musical.billing;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Sends requests to the Market's in-app billing service, binding it when needed, and hands its
 * answers to ResponseHandler. An activity uses it as a plain object: new, then setContext.
 */
public class BillingService extends Service implements ServiceConnection
{
	private static final String TAG = "BillingService";

	/** The Market's billing service, named explicitly. */
	private static final ComponentName MARKET_BILLING_SERVICE = new ComponentName(
			"com.android.vending", "com.android.vending.billing.MarketBillingService");

	private IMarketBillingService mService;
	private boolean mBound;
	/** Requests waiting for the binding to connect. */
	private LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

	/** A request to the Market; its answer comes back through ResponseHandler. */
	abstract class BillingRequest
	{
		private final String mMethod;

		BillingRequest(String method)
		{
			mMethod = method;
		}

		/**
		 * Sends the request now, or once the Market's service is connected.
		 * @return false if the Market's service cannot be bound
		 */
		boolean runRequest()
		{
			if (mService != null)
			{
				run();
				return true;
			}
			if (!mBound)
			{
				mBound = bindService(new Intent().setComponent(MARKET_BILLING_SERVICE),
						BillingService.this, Context.BIND_AUTO_CREATE);
				if (!mBound)
				{
					Log.w(TAG, "Could not bind to the Market's billing service");
					return false;
				}
			}
			mPendingRequests.add(this);
			return true;
		}

		/** Sends the request to the connected service and hands on its answer. */
		void run()
		{
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, mMethod);
			addParams(request);
			try
			{
				Bundle response = mService.sendBillingRequest(request);
				responseReceived(Consts.ResponseCode.valueOf(
						response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE)), response);
			}
			catch (RemoteException e)
			{
				Log.w(TAG, "Billing request failed", e);
				responseReceived(Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE, null);
			}
		}

		void addParams(Bundle request)
		{
		}

		/** The answer; response is null when the Market could not answer. */
		abstract void responseReceived(Consts.ResponseCode responseCode, Bundle response);
	}

	class CheckBillingSupported extends BillingRequest
	{
		CheckBillingSupported()
		{
			super(Consts.METHOD_CHECK_BILLING_SUPPORTED);
		}

		@Override
		void responseReceived(Consts.ResponseCode responseCode, Bundle response)
		{
			ResponseHandler.checkBillingSupportedResponse(responseCode == Consts.ResponseCode.RESULT_OK);
		}
	}

	public class RequestPurchase extends BillingRequest
	{
		public final String mProductId;
		public final String mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload)
		{
			super(Consts.METHOD_REQUEST_PURCHASE);
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		void addParams(Bundle request)
		{
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
			request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
		}

		@Override
		void responseReceived(Consts.ResponseCode responseCode, Bundle response)
		{
			purchaseStateChanged(response);
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public class RestoreTransactions extends BillingRequest
	{
		RestoreTransactions()
		{
			super(Consts.METHOD_RESTORE_TRANSACTIONS);
		}

		@Override
		void responseReceived(Consts.ResponseCode responseCode, Bundle response)
		{
			purchaseStateChanged(response);
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	/** Stores and reports each order that the Market's answer carries. */
	private void purchaseStateChanged(Bundle response)
	{
		if (response == null)
		{
			return;
		}
		ArrayList<Bundle> orders = response.getParcelableArrayList(Consts.BILLING_RESPONSE_ORDERS);
		if (orders == null)
		{
			return;
		}
		for (Bundle order : orders)
		{
			ResponseHandler.purchaseResponse(this,
					Consts.PurchaseState.valueOf(order.getInt(Consts.ORDER_PURCHASE_STATE)),
					order.getString(Consts.BILLING_REQUEST_ITEM_ID),
					order.getLong(Consts.ORDER_PURCHASE_TIME),
					order.getString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD));
		}
	}

	public void setContext(Context context)
	{
		attachBaseContext(context);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/** Asks the Market whether billing is supported; the answer reaches onBillingSupported. */
	public boolean checkBillingSupported()
	{
		return new CheckBillingSupported().runRequest();
	}

	/**
	 * Asks the Market to buy an item.
	 * @return false if the Market's billing service cannot be reached
	 */
	public boolean requestPurchase(String productId, String developerPayload)
	{
		return new RequestPurchase(productId, developerPayload).runRequest();
	}

	/** Asks the Market for every item this user bought, to fill the purchase database. */
	public boolean restoreTransactions()
	{
		return new RestoreTransactions().runRequest();
	}

	public void unbind()
	{
		if (mBound)
		{
			unbindService(this);
			mBound = false;
		}
		mService = null;
	}

	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		mService = IMarketBillingService.Stub.asInterface(binder);
		if (mService == null)
		{
			// Bound, but the Market handed over no billing service: it cannot be reached.
			Log.w(TAG, "The Market's billing service is not available");
			unbind();
			while (!mPendingRequests.isEmpty())
			{
				mPendingRequests.remove().responseReceived(
						Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE, null);
			}
			return;
		}
		while (!mPendingRequests.isEmpty())
		{
			mPendingRequests.remove().run();
		}
	}

	public void onServiceDisconnected(ComponentName name)
	{
		mService = null;
	}
}
