package com.d.navclient;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * The client for accessing the NavApp API.
 *
 */
public interface NavAppClient
{

	/**
	 * Gets the search API.
	 *
	 * @return the search API
	 */
	NavAppSearch getSearch();

	/**
	 * Gets the requests API.
	 *
	 * @return the requests API
	 */
	NavAppRequests getRequests();

	/**
	 * Disconnect from the service.
	 */
	void disconnect();

	NavRouter getRouter();

	/**
	 * Factory for creating concrete instances of the {@link NavAppClient}.
	 * The concrete implementation is loaded by its class name.
	 *
	 */
	public class NavAppClientFactory
	{

		/**
		 * The implementation must expose a public constructor taking exactly these types, in this
		 * order; getConstructor finds only public ones.
		 */
		private static final Class<?>[] constructorParams = new Class<?>[]
		{ Context.class, NavAppListener.class };

		/**
		 * Create an instance of the {@link NavAppClient} interface.
		 *
		 * @param context
		 *            the Android context (must not be null)
		 * @param listener
		 *            the listener (must not be null)
		 * @return an instance of the {@link NavAppClient}
		 * @throws IllegalArgumentException
		 *             if the context or listener is null.
		 */
		@SuppressWarnings("unchecked")
		public static <T extends NavAppClient> T create(Context context,
				NavAppListener listener)
		{
			// Null arguments are rejected here, before any reflection, with
			// IllegalArgumentException.
			if (null == context)
			{
				throw new IllegalArgumentException("Context is null");
			}
			if (null == listener)
			{
				throw new IllegalArgumentException("Listener is null");
			}
			try
			{
				// The implementation is looked up by name at runtime. If it is absent, a
				// RuntimeException is thrown; null is never returned.
				Class<?> clazz = Class.forName(
						"com.d.a.a.f");
				Constructor<?> constructor = clazz
						.getConstructor(constructorParams);
				Object object = constructor.newInstance(context, listener);

				// This cast is unchecked, so a wrong T shows up only where the caller uses the
				// result, as ClassCastException.
				return (T) object;

			} catch (ClassNotFoundException e)
			{
				throw new RuntimeException(
						"Can't find an implementation for the NavAppClient interface",
						e);
			} catch (NoSuchMethodException e)
			{
				throw new RuntimeException(
						"Can't find a valid constuctor for the NavAppClient implementation",
						e);
			} catch (IllegalArgumentException e)
			{
				throw new RuntimeException(
						"Invalid arguments for the NavAppClient - library mismatch?",
						e);
			} catch (InstantiationException e)
			{
				throw new RuntimeException("Can't create the NavAppClient", e);
			} catch (IllegalAccessException e)
			{
				throw new RuntimeException(
						"Can't access NavAppClient constructor", e);
			} catch (InvocationTargetException e)
			{
				// InvocationTargetException wraps whatever the implementation's constructor threw,
				// and it is kept as the cause.
				throw new RuntimeException(
						"Failed creating the NavAppClient - is NavApp installed?",
						e);
			}
		}

	}

	GeoPoint createPoint(double latitude, double longitude);

}
