package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for Android Market's in-app billing service, which is not served here. It answers
 * unpaid: billing is supported, a purchase ends as cancelled by the user (no purchase ever
 * completes), and restoring transactions finds no purchases.
 */
public class MarketBillingService extends Service
{
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;

	private final IMarketBillingService.Stub binder = new IMarketBillingService.Stub()
	{
		public Bundle sendBillingRequest(Bundle request)
		{
			Bundle response = new Bundle();
			if ("REQUEST_PURCHASE".equals(request.getString("BILLING_REQUEST")))
			{
				response.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
			}
			else
			{
				response.putInt("RESPONSE_CODE", RESULT_OK);
			}
			return response;
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}
}
