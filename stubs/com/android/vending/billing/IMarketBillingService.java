package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the interface of Android Market's in-app billing service, which is not served here.
 * A request is a Bundle naming its BILLING_REQUEST; the answer is a Bundle with its RESPONSE_CODE
 * and, for purchases and restores, the ORDERS (Bundles with ITEM_ID, PURCHASE_STATE, PURCHASE_TIME,
 * DEVELOPER_PAYLOAD) whose state it reports.
 */
public interface IMarketBillingService extends IInterface
{
	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	/** The service's side, handed over as the binder when the service is bound. */
	abstract class Stub extends Binder implements IMarketBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		public IBinder asBinder()
		{
			return this;
		}

		/** The service behind a binder, or null when the binder holds none. */
		public static IMarketBillingService asInterface(IBinder binder)
		{
			if (binder == null)
			{
				return null;
			}
			return (IMarketBillingService) binder.queryLocalInterface(DESCRIPTOR);
		}
	}
}
