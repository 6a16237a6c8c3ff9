package com.zenvinex.service.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that identifies the type of a NavApp API call. Used to
 * determine how the callback of the call is registered.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ApiCall
{
	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	ApiType type();

	/**
	 * Identifies the types of API implementation.
	 *
	 */
	public enum ApiType
	{

		/**
		 * Identifies the API call as one-shot, i.e. the callback gets a new
		 * request id on every call.
		 */
		ONESHOT,

		/**
		 * Identifies the API call as a registration method. Registering the
		 * same callback again reuses its request id.
		 */
		REGISTER,

		/**
		 * Identifies the API call as the un-registration part of the API call,
		 * i.e. removes a previously registered callback.
		 */
		UNREGISTER;
	}
}
