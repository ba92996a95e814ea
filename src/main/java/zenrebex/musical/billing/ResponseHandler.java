package zenrebex.musical.billing;

import android.content.Context;

/**
 * Passes the Market's answers on to the registered observer, on the observer's Handler. Answers
 * that come while no observer is registered are dropped; purchases are stored all the same.
 */
public class ResponseHandler
{
	private static PurchaseObserver sPurchaseObserver;

	public static void register(PurchaseObserver observer)
	{
		sPurchaseObserver = observer;
	}

	public static void unregister(PurchaseObserver observer)
	{
		sPurchaseObserver = null;
	}

	static void checkBillingSupportedResponse(final boolean supported)
	{
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null)
		{
			observer.mHandler.post(new Runnable()
			{
				public void run()
				{
					observer.onBillingSupported(supported);
				}
			});
		}
	}

	/** Stores the order's new state in the purchase database, then tells the observer. */
	static void purchaseResponse(Context context, final Consts.PurchaseState purchaseState,
			final String productId, final long purchaseTime, final String developerPayload)
	{
		PurchaseDatabase db = new PurchaseDatabase(context);
		final int quantity = db.updatePurchase(productId, purchaseState);
		db.close();
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null)
		{
			observer.mHandler.post(new Runnable()
			{
				public void run()
				{
					observer.onPurchaseStateChange(purchaseState, productId, quantity, purchaseTime,
							developerPayload);
				}
			});
		}
	}

	static void responseCodeReceived(final BillingService.RequestPurchase request,
			final Consts.ResponseCode responseCode)
	{
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null)
		{
			observer.mHandler.post(new Runnable()
			{
				public void run()
				{
					observer.onRequestPurchaseResponse(request, responseCode);
				}
			});
		}
	}

	static void responseCodeReceived(final BillingService.RestoreTransactions request,
			final Consts.ResponseCode responseCode)
	{
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null)
		{
			observer.mHandler.post(new Runnable()
			{
				public void run()
				{
					observer.onRestoreTransactionsResponse(request, responseCode);
				}
			});
		}
	}
}
