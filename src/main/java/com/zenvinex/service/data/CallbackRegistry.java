/*
 * Maps request ids to the callbacks passed to API calls. From each call's ApiCall type it decides
 * whether a callback gets a fresh id, reuses its existing id, or is removed. registerCallback is
 * the only entry point, and nextRequestId supplies ids from a counter shared by every instance.
 * clearCallbacks empties one instance's map but leaves the counter running, so ids handed out
 * before a clear are not given again until the counter wraps.
 */
package com.zenvinex.service.data;

import android.annotation.SuppressLint;

import com.selvato.json.JsonParcelException;
import com.selvato.json.log.AppLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps track of the callbacks registered through the client API and assigns
 * their request ids.
 */
@SuppressLint("UseSparseArrays")
public class CallbackRegistry
{
	/**
	 * Static, so separate registries do not hand out the same id until the counter wraps around.
	 */
	private static int requestIdCounter = 0;
	private Map<Integer, RegisteredCallback> callbacks = new HashMap<Integer, RegisteredCallback>();

	void clearCallbacks()
	{
		callbacks.clear();
	}

	int registerCallback(ApiCall apiCall, Object callback)
	{
		int requestId = 0;
		ApiCall.ApiType type = apiCall.type();

		if (AppLog.verboseEnabled)
			AppLog.verbose("ClientCallbackRegistry",
					"> registerCallback() type[" + type + "]");

		if (ApiCall.ApiType.ONESHOT.equals(type)
				|| ApiCall.ApiType.REGISTER.equals(type)
				|| ApiCall.ApiType.UNREGISTER.equals(type))
		{
			if (!ApiCall.ApiType.ONESHOT.equals(type))
			{
				boolean unregister = ApiCall.ApiType.UNREGISTER.equals(type);
				// Matches by reference, not equals, and ignores the stored type, so REGISTER also
				// reuses the id of a callback first stored by a ONESHOT call. For example,
				// registering L twice returns the same id, say 5, and keeps one entry.
				// Unregistering L then returns 5 and removes it, and a second unregister of L
				// throws.
				for (Map.Entry<Integer, RegisteredCallback> registeredCallback : callbacks
						.entrySet())
				{
					if (registeredCallback.getValue().callback == callback)
					{
						// just pick that id
						requestId = registeredCallback.getKey().intValue();
						if (AppLog.verboseEnabled)
							AppLog.verbose("ClientCallbackRegistry",
									"  found existing callback requestId["
											+ requestId + "]");
						break;
					}
				}

				// Zero means the scan found nothing, which is why nextRequestId never returns it.
				if (requestId == 0)
				{
					if (unregister)
						throw new IllegalArgumentException(
								"Trying to unregister Listener that hasn't been registered");

					requestId = nextRequestId();

					if (AppLog.verboseEnabled)
						AppLog.verbose("ClientCallbackRegistry",
								"  adding callback for REGISTER requestId["
										+ requestId + "]");

					callbacks.put(Integer.valueOf(requestId),
							new RegisteredCallback(type, callback));
				} else if (unregister)
				{
					if (AppLog.verboseEnabled)
						AppLog.verbose("ClientCallbackRegistry",
								"  removing callback for UNREGISTER requestId["
										+ requestId + "]");
					callbacks.remove(Integer.valueOf(requestId));
				}
			} else
			{
				requestId = nextRequestId();

				if (AppLog.verboseEnabled)
					AppLog.verbose("ClientCallbackRegistry",
							"  adding oneshot callback requestId[" + requestId
									+ "]");

				callbacks.put(Integer.valueOf(requestId),
						new RegisteredCallback(type, callback));
			}
		} else
			throw new JsonParcelException("Unkown ApiType[" + type + "]");

		if (AppLog.verboseEnabled)
			AppLog.verbose("ClientCallbackRegistry", "< registerCallback() type["
					+ type + "] requestId[" + requestId + "] mCallbacks-size["
					+ callbacks.size() + "]");

		return requestId;
	}

	// Request ids are never 0, 0 marks "no callback found"
	private static int nextRequestId()
	{
		// After the counter wraps to negative values and climbs back, the step from -1 gives 0,
		// which is bumped to 1.
		if (++requestIdCounter == 0)
		{
			requestIdCounter += 1;
		}
		return requestIdCounter;
	}

	private static class RegisteredCallback
	{
		final ApiCall.ApiType type;
		final Object callback;

		public RegisteredCallback(ApiCall.ApiType type, Object callback)
		{
			// Refusing nulls here keeps every stored entry usable by the reference scan in
			// registerCallback.
			if (type == null)
				throw new JsonParcelException(
						"Callback must have a type");
			if (callback == null)
				throw new JsonParcelException(
						"Callback must have a callback");
			this.type = type;
			this.callback = callback;
		}

	}
}
