/*
 * Overrides b(String) of the Firebase messaging service, forwarding the argument unchanged to the
 * base.
 */
package com.milerel.kclientlibv40;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyInstanceIDListenerService extends FirebaseMessagingService
{

	@Override
	public void b(String s)
	{
		super.b(s);
	}

}
