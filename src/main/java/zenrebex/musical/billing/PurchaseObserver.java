package zenrebex.musical.billing;

import android.app.Activity;
import android.os.Handler;

/**
 * Hears the Market's answers for an activity. ResponseHandler posts each answer to the observer's
 * Handler, so the callbacks run on that Handler's thread.
 */
public abstract class PurchaseObserver
{
	final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler)
	{
		mHandler = handler;
	}

	/** The answer to BillingService.checkBillingSupported. */
	public abstract void onBillingSupported(boolean supported);

	/** An item's order changed state; quantity is how many of the item are bought now. */
	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	/** The Market's answer to a purchase request. */
	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	/** The Market's answer to a restore transactions request. */
	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);
}
