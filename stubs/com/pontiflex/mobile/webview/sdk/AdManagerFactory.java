package com.pontiflex.mobile.webview.sdk;

import android.app.Application;
import android.util.Log;

/**
 * Stand-in for the Pontiflex ad sign-up SDK, which is not served here. Its sign-up service cannot
 * be reached, so no registration ever completes and hasValidRegistrationData stays false.
 */
public class AdManagerFactory
{
	public static IAdManager createInstance(final Application application)
	{
		return new IAdManager()
		{
			private RegistrationMode mode;

			public void setRegistrationMode(RegistrationMode mode)
			{
				this.mode = mode;
			}

			public boolean hasValidRegistrationData()
			{
				return false;
			}

			public void startRegistrationActivity()
			{
				Log.i("AdManager", "registration (" + mode + ") is not available");
			}
		};
	}
}
