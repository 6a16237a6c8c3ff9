/*
 * Turns a method call into a JSON message {request-id, interface, method, args}, where args holds
 * one single-key object per declared parameter, mapping a type name to the encoded value.
 * packJSONObjectForClient walks the parameters and sends each through addCollectionArgument or
 * addArgument, which choose an encoding from the declared type and end in typedValue,
 * exceptionValue or a typed null. Data proxies contribute their handler's backing JSONObject, and
 * when packing a reply for a client whose level ReflectionUtils.isApiLevelBelow3 accepts, each
 * non-null data object is first passed to ReflectionUtils.filterOutNewApis.
 */
package com.zenvinex.service.data;

import com.selvato.json.JsonParcelException;
import com.selvato.json.log.AppLog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReflectionObjectBuilder {

    /**
     * Packs an outgoing request: isReplyToClient is false, so the client level 0 is never read.
     */
    public static JSONObject packJSONObject(final int requestId,
            final Method method, final Object[] args) {

        return packJSONObjectForClient(requestId, method, args, false, 0);
    }

    /**
     * Parameters are paired with arguments by position; more parameters than arguments throw
     * JsonParcelException, while extra arguments are ignored. A JSONException is printed and the
     * object built so far is returned.
     */
    public static JSONObject packJSONObjectForClient(final int requestId,
            final Method method, final Object[] args,
            final boolean isReplyToClient, final int clientApiLevel) {
        if (AppLog.entryEnabled) {
            AppLog.entry("ReflectionObjectBuilder", "packJSONObject()");
        }

        JSONObject jsonObj = new JSONObject();

        try {
            // interface is the method's declaring class name as ReflectionUtils reports it.
            final String interfaceFullName = ReflectionUtils.getDeclaringClassName(method);
            jsonObj.put("request-id", requestId);
            jsonObj.put("interface", interfaceFullName);
            jsonObj.put("method", method.getName());

            final JSONArray args_array = new JSONArray();

            int argsCount = 0;
            final Class<?>[] methodParameterTypes = method.getParameterTypes();
            int size = methodParameterTypes.length;
            for (int pIdx = 0; pIdx < size; ++pIdx) {

                final Class<?> clazz = methodParameterTypes[pIdx];

                // The count check runs before each argument is read, so it throws at the first
                // parameter with no matching argument, e.g. two parameters and one argument fail
                // at index 1 with (1/1).
                if (argsCount >= args.length) {
                    throw new JsonParcelException(
                            "Mismatch between number of arguments and objects passed in ("
                                    + argsCount + "/" + args.length + ")");
                }

                // The declared parameter type, not the runtime object, picks the path.
                if (ReflectionUtils.isCollectionClass(clazz)) {
                    addCollectionArgument(args_array, clazz, args[argsCount],
                            isReplyToClient, clientApiLevel);
                } else {
                    addArgument(args_array, clazz, args[argsCount],
                            isReplyToClient, clientApiLevel);
                }

                ++argsCount;
            }

            // args is added only after every parameter is encoded, so a JSONException part way
            // leaves it out.
            jsonObj.put("args", args_array);

        } catch (final JSONException e) {
            e.printStackTrace();
        }

        if (AppLog.exitEnabled) {
            AppLog.exit("ReflectionObjectBuilder", "packJSONObject()");
        }

        return jsonObj;
    }

    /**
     * A null collection becomes a typed null under the raw class name, while a non-null one is
     * keyed by ReflectionUtils.getCollectionTypeName and holds one typed entry per element.
     */
    private static void addCollectionArgument(final JSONArray jsonArray,
            final Class<?> clazz, final Object obj,
            final boolean isReplyToClient, final int clientApiLevel) {

        if (null == obj) {
            jsonArray.put(typedValue(clazz.getName(), null));
        } else {
            final JSONArray array = new JSONArray();

            Iterator<?> itOfColElements = ReflectionUtils.getIterator(obj);
            InvocationHandler invoHandler = null;
            Class<?> colElemClazz = null;

            while (itOfColElements.hasNext()) {
                final Object objProxy = itOfColElements.next();
                // Each element is classified by its own runtime class: data proxies are typed by
                // the interface their handler reports, boxed values by their class, and anything
                // else throws.
                colElemClazz = objProxy.getClass();

                if (ReflectionUtils.isDataClass(colElemClazz)) {
                    if (AppLog.timingEnabled && AppLog.verboseEnabled) {
                        AppLog.verbose("ReflectionObjectBuilder", "objProxy ["
                                + colElemClazz + "] is a Data class");
                    }
                    invoHandler = Proxy.getInvocationHandler(objProxy);

                    // A data-class element whose handler fails isDataHandlerClass is skipped
                    // without error.
                    if (ReflectionUtils.isDataHandlerClass(invoHandler.getClass())) {
                        addArgument(array,
                                ReflectionUtils.getDataClassFromHandler(invoHandler), objProxy,
                                isReplyToClient, clientApiLevel);
                    }
                } else if (ReflectionUtils.isBoxedType(colElemClazz)) {
                    if (AppLog.timingEnabled && AppLog.verboseEnabled) {
                        AppLog.verbose("ReflectionObjectBuilder",
                                "objProxy is a primitive wrapper ["
                                        + colElemClazz + "]");
                    }

                    addArgument(array, colElemClazz, objProxy, isReplyToClient,
                            clientApiLevel);
                } else {
                    throw new JsonParcelException(
                            "Lost only supports primitives or Data derived classes - check ["
                                    + colElemClazz + "]");
                }
            }

            // Elements were already typed one by one, so the array itself is wrapped under the
            // collection's type name.
            jsonArray.put(typedValue(ReflectionUtils.getCollectionTypeName(clazz), array));
        }
    }

    /**
     * Tests run in a fixed order on the declared type: primitives, strings, boxed types and JSON
     * objects, then data interfaces, callbacks, enums, exceptions and JSONArray; a type passing
     * several tests takes the first, and any other type throws.
     */
    private static void addArgument(final JSONArray jsonArray,
            final Class<?> clazz, final Object obj,
            final boolean isReplyToClient, final int clientApiLevel) {

        final String strClassName = clazz.getName();

        if (AppLog.entryEnabled) {
            AppLog.entry("ReflectionObjectBuilder", "addArgumentToArray["
                    + strClassName + "]");
        }

        // These values are stored as given under their class name.
        if (ReflectionUtils.isPrimitiveOrString(clazz) || ReflectionUtils.isBoxedType(clazz)
                || ReflectionUtils.isJsonObjectClass(clazz)) {
            if (AppLog.timingEnabled && AppLog.verboseEnabled) {
                AppLog.verbose("ReflectionObjectBuilder",
                        "arg is Primitive, PrimitiveWrapper, String or JSON");
            }

            addTypedValue(jsonArray, strClassName, obj);
        } else if (ReflectionUtils.isDataClass(clazz)) {
            if (AppLog.timingEnabled && AppLog.verboseEnabled) {
                AppLog.verbose("ReflectionObjectBuilder", "arg is a Data class");
            }

            addDataObjectArgument(jsonArray, clazz, strClassName, obj,
                    isReplyToClient, clientApiLevel);
        } else if (ReflectionUtils.isCallbackClass(clazz)) {
            if (AppLog.timingEnabled && AppLog.verboseEnabled) {
                AppLog.verbose("ReflectionObjectBuilder", "arg is a Listener");
            }

            // The listener object itself is not sent; a typed null keeps its argument position.
            addNullValue(jsonArray, strClassName);
        } else if (ReflectionUtils.isEnumClass(clazz)) {
            if (AppLog.timingEnabled && AppLog.verboseEnabled) {
                AppLog.verbose("ReflectionObjectBuilder", "arg is an enum["
                        + clazz.getName() + "]");
            }

            addEnumArgument(jsonArray, clazz, strClassName, obj);
        } else if (ReflectionUtils.isExceptionClass(clazz)) {
            if (AppLog.timingEnabled && AppLog.verboseEnabled) {
                AppLog.verbose("ReflectionObjectBuilder", "arg is Exception [" + obj
                        + "]");
            }

            addExceptionArgument(jsonArray, strClassName, obj);
        } else if (ReflectionUtils.isJsonArrayClass(clazz)) {
            if (AppLog.timingEnabled && AppLog.verboseEnabled) {
                AppLog.verbose("ReflectionObjectBuilder", "arg is JSONArray [" + obj
                        + "]");
            }

            addTypedValue(jsonArray, strClassName, obj);
        } else {
            throw new JsonParcelException(
                    "API Only supports primitives, enums, Strings, JSON or Data derived classes - check ["
                            + strClassName + "]");
        }
    }

    private static void addTypedValue(final JSONArray jsonArray,
            final String strClassName, final Object obj) {

        jsonArray.put(typedValue(strClassName, obj));
    }

    private static void addNullValue(final JSONArray jsonArray,
            final String strClassName) {

        jsonArray.put(typedValue(strClassName, null));
    }

    /**
     * Sends the handler's live backing map, fetched before filterOutNewApis runs; obj must be a
     * proxy with a DataInvocationHandler or the cast fails.
     */
    private static void addDataObjectArgument(final JSONArray jsonArray,
            final Class<?> clazz, final String strClassName, final Object obj,
            final boolean isReplyToClient, final int clientApiLevel) {

        if (null != obj) {
            final DataInvocationHandler invoHandler = (DataInvocationHandler) Proxy
                    .getInvocationHandler(obj);
            final JSONObject anObject = invoHandler.getData();

            // The reply is filtered only when both conditions hold, so outgoing requests are never
            // filtered.
            if (isReplyToClient && ReflectionUtils.isApiLevelBelow3(clientApiLevel)) {
                if (AppLog.infoEnabled) {
                    AppLog.info("ReflectionObjectBuilder",
                            "Filtering out new APIs, clientApiLevel["
                                    + clientApiLevel + "]");
                }

                ReflectionUtils.filterOutNewApis(clazz, obj);
            } else {
                if (AppLog.timingEnabled && AppLog.verboseEnabled) {
                    AppLog.verbose(
                            "ReflectionObjectBuilder",
                            ">> NOT Filtering out new APIs, isReplyToClient["
                                    + isReplyToClient + "] clientApiLevel["
                                    + clientApiLevel + "]");
                }
            }

            addTypedValue(jsonArray, strClassName, anObject);
        } else {
            if (AppLog.verboseEnabled) {
                AppLog.verbose("ReflectionObjectBuilder", "Data derived class ["
                        + strClassName + "] is null");
            }

            addNullValue(jsonArray, strClassName);
        }
    }

    /**
     * Enum.valueOf matches obj's toString against the constant names of clazz, so a string that
     * names no constant throws IllegalArgumentException; the constant itself is then wrapped by
     * typedValue.
     */
    private static void addEnumArgument(final JSONArray jsonArray,
            final Class<?> clazz, final String strClassName, final Object obj) {

        if (null != obj) {
            // The raw Class cast is needed to call Enum.valueOf with a wildcard class.
            final Enum<?> e = Enum.valueOf((Class) clazz, obj.toString());

            jsonArray.put(typedValue(strClassName, e));
        } else {
            addNullValue(jsonArray, strClassName);
        }
    }

    private static void addExceptionArgument(final JSONArray jsonArray,
            final String strClassName, final Object obj) {

        if ((null != obj)) {
            // obj is cast to Exception, so an argument of another type throws ClassCastException.
            final Exception exp = (Exception) obj;
            if (AppLog.verboseEnabled) {
                AppLog.verbose("ReflectionObjectBuilder", "Exception type ["
                        + exp.getClass().getName() + "] msg ["
                        + exp.getMessage() + "]");
            }

            jsonArray.put(exceptionValue(strClassName, exp));
        } else {
            addNullValue(jsonArray, strClassName);
        }
    }

    /**
     * Builds the single-key wrapper used for every argument, e.g. typedValue("int", 7) gives
     * {"int":7}; null is written as JSONObject.NULL so the entry still holds an explicit JSON
     * null.
     */
    private static JSONObject typedValue(final String strClassName,
            final Object value) {
        final JSONObject jsonObj = new JSONObject();
        try {
            if (null != value) {
                jsonObj.put(strClassName, value);
            } else {
                jsonObj.put(strClassName, JSONObject.NULL);
            }
        } catch (final JSONException e) {
            throw new JsonParcelException(
                    "JSONException creating type-value object type["
                            + strClassName + "] value[" + value + "]", e);
        }

        return jsonObj;
    }

    /**
     * Encodes exp as {type name: {excep_type, excep_msg, ste_total, excep_stack}}, where ste_total
     * is the frame count and excep_stack has one object per frame. If building fails, the error is
     * logged and a typed null is returned instead.
     */
    private static JSONObject exceptionValue(final String strClassName,
            final Exception exp) {
        final JSONObject jsonKey = new JSONObject();
        final JSONObject jsonExcep = new JSONObject();

        try {
            jsonExcep.put("excep_type", exp.getClass().getName());
            jsonExcep.put("excep_msg", exp.getMessage());

            final StackTraceElement[] ste = exp.getStackTrace();

            jsonExcep.put("ste_total", ste.length);
            final JSONArray jsonSte = new JSONArray();

            for (final StackTraceElement se : ste) {
                final JSONObject jsonEntry = new JSONObject();
                jsonEntry.put("", se.getClassName());
                jsonEntry.put("", se.getMethodName());
                jsonEntry.put("", se.getFileName());
                jsonEntry.put("", se.getLineNumber());

                jsonSte.put(jsonEntry);
            }

            jsonExcep.put("excep_stack", jsonSte);
            jsonKey.put(strClassName, jsonExcep);
        } catch (final JSONException e) {
            if (AppLog.errorEnabled) {
                AppLog.errorWithCause("ReflectionObjectBuilder",
                        "Failed creating Exception object for ["
                                + strClassName + "] [" + exp.getMessage()
                                + "]", e);
            }

            // Falling back to a typed null keeps the argument position even when encoding fails.
            return typedValue(strClassName, null);
        }

        return jsonKey;
    }
}
