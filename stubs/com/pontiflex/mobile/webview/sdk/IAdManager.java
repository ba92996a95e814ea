package com.pontiflex.mobile.webview.sdk;

/**
 * Stand-in for the Pontiflex ad sign-up SDK's manager, which is not served here.
 */
public interface IAdManager
{
	enum RegistrationMode
	{
		RegistrationAdHoc
	}

	void setRegistrationMode(RegistrationMode mode);

	boolean hasValidRegistrationData();

	void startRegistrationActivity();
}
