/*
 * Acts as the handler behind a dynamic proxy of the client API. Each call to an annotated method
 * registers its callback with the CallbackRegistry and packs the request id, method and arguments
 * into a JSONObject. That object is then passed, wrapped with the API level, to the
 * ResultListener's onResult. shutdown sets a closed flag once, after which API calls do nothing
 * and return null, while toString, equals and hashCode keep working.
 */
package com.zenvinex.service.data;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import com.d.navclient.NavAppBuildInfo;
import com.d.navclient.NavAppClient;
import com.selvato.json.JsonParcelable;
import com.selvato.json.JsonParcelException;
import com.selvato.json.log.AppLog;

import org.json.JSONObject;

/**
 * Invocation handler that turns API calls into JSON requests for the
 * dispatcher.
 *
 */
public class ClientInvocationHandler implements InvocationHandler
{

	private CallbackRegistry registry;
	private ResultListener dispatcher;

	private AtomicBoolean closed = new AtomicBoolean(false);

	public ClientInvocationHandler(CallbackRegistry registry, ResultListener dispatcher)
	{
		this.registry = registry;
		this.dispatcher = dispatcher;
	}

	public void shutdown()
	{
		// getAndSet ensures only the first shutdown notifies the dispatcher and clears the
		// registry; later calls do nothing.
		if (!closed.getAndSet(true))
		{
			dispatcher.onReady();
			registry.clearCallbacks();
		}
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
	{
		String methodName = method.getName();
		if (methodName.equals("toString"))
		{
			// Gives the name of the NavAppClient getter return type this proxy implements; a proxy
			// for NavAppSearch, for example, prints that interface's name.
			return findReturnTypeName(proxy.getClass());
		}
		if (methodName.equals("equals"))
		{
			// A proxy is equal only to itself.
			if (args[0] == proxy)
				return true;
			else
				return false;
		}
		if (methodName.equals("hashCode"))
		{
			return 17 * 31 + findReturnTypeName(proxy.getClass()).hashCode();
		}

		// Checked after the Object methods so those still answer once the handler is closed.
		if (closed.get())
		{
			// Finished, no need to do anything.
			return null;
		}

		//
		// Find the first argument that is a callback.
		//
		Object callback = null;

		for (Object arg : args)
		{
			// Only the first argument accepted by ReflectionUtils.isCallbackClass is registered;
			// any later callback arguments are not.
			if (arg != null && ReflectionUtils.isCallbackClass(arg.getClass()))
			{
				callback = arg;
				break;
			}
		}

		if (callback == null)
			throw new IllegalArgumentException("Listener must not be null");

		//
		// Get the type of the API call. This is represented by the ApiCall
		// annotation. This is used to determine how we treat the callback
		//
		if (!method.isAnnotationPresent(ApiCall.class))
			throw new JsonParcelException("API (" + methodName
					+ ") is not annotated with an ApiType");

		ApiCall apiCall = method.getAnnotation(ApiCall.class);
		// Registering before packing means the request already carries the id under which its
		// callback is stored.
		int requestId = registry.registerCallback(apiCall, callback);

		JSONObject request = ReflectionObjectBuilder.packJSONObject(requestId, method,
				args);

		if (AppLog.debugEnabled)
			AppLog.debug("ClientInvocationHandler", "serviceRequest for m["
					+ methodName + "] requestId[" + requestId + "]");

		dispatcher.onResult(new JsonParcelable(request,
				NavAppBuildInfo.Version.apiLevel));

		return null;
	}

	private static String findReturnTypeName(Class<?> clazz)
	{
		Method[] methods = NavAppClient.class.getMethods();
		for (Method method : methods)
		{
			Class<?> returnType = method.getReturnType();
			if (returnType.isAssignableFrom(clazz))
			{
				return returnType.getName();
			}
		}
		throw new JsonParcelException("NavAppClient does not have a method to return a '"
				+ clazz.getName() + "'");
	}

}
