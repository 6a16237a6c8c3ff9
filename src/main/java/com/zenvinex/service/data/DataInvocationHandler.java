/*
 * Backs data interfaces with a JSONObject: toProxy wraps the handler in a proxy, and invoke routes
 * calls by method name so getters read entries stored under their own names and setter calls write
 * entries. Handlers start from a JSON string, an existing JSONObject or an empty map with a given
 * API level, and each constructor ends in validate, which checks the interface and may record
 * api_level in the map. At API levels ReflectionUtils.isApiLevel3OrLater accepts, nested data
 * objects and collections are returned as new proxies over the nested JSON, and data-object values
 * passed to setters are stored as their backing maps.
 */
package com.zenvinex.service.data;

import com.selvato.json.JsonParcelException;
import com.selvato.json.log.AppLog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataInvocationHandler implements InvocationHandler {

    /**
     * Backing map for all fields; nested proxies wrap JSONObjects found in it.
     */
    private final JSONObject data;
    /**
     * validate rejects null or a class ReflectionUtils.isDataClass refuses; hasMethod checks
     * setter targets against it.
     */
    private final Class<?> dataClass;
    /**
     * Given explicitly only when no JSON is passed, otherwise read from the JSON; it decides
     * whether api_level is written and whether nested values become proxies.
     */
    private final int apiLevel;

    /**
     * Filled by hasMethod on first use; for info classes it also holds
     * ReflectionUtils.getInfoMethods.
     */
    private Method[] methods = null;

    private DataInvocationHandler(final Class<?> clazz, final int apiLevel,
            final String strJson) {

        // A null string starts an empty map at the given level; otherwise the level stored in the
        // parsed JSON replaces the argument. validate runs last because it reads both finals and
        // writes into data.
        if (null == strJson) {
            data = new JSONObject();
            this.apiLevel = apiLevel;
            dataClass = clazz;

            validate();
        } else {
            try {
                data = new JSONObject(strJson);
                this.apiLevel = ReflectionUtils.getApiLevel(data);
                dataClass = clazz;

                validate();

            } catch (final JSONException e) {
                throw new JsonParcelException(
                        "Failed creating JSON from String");
            }
        }
    }

    /**
     * The JSONObject is kept, not copied, so setters through the proxy change the caller's object.
     */
    public DataInvocationHandler(final Class<?> dataClass, final JSONObject data) {
        this.data = data;
        apiLevel = ReflectionUtils.getApiLevel(this.data);
        this.dataClass = dataClass;
        validate();
    }

    public DataInvocationHandler(final Class<?> dataClass, final int apiLevel) {
        this(dataClass, apiLevel, null);
    }

    /**
     * For levels isApiLevel3OrLater accepts, apiLevel is stored under api_level so the serialized
     * map carries it; other levels leave the map untouched.
     */
    private void validate() {
        if (null == dataClass) {
            throw new JsonParcelException(
                    "Data object need to have an associated class");
        } else if (!ReflectionUtils.isDataClass(dataClass)) {
            throw new JsonParcelException(
                    "Data object should be derived from Data class, check ["
                            + dataClass.getName() + "]");
        }

        if (ReflectionUtils.isApiLevel3OrLater(apiLevel)) {
            try {
                data.put("api_level", apiLevel);
            } catch (final JSONException e) {
                throw new JsonParcelException(
                        "JSONException when trying to add API level", e);
            }
        }
    }

    /**
     * Routing uses the name alone, not the parameter types, testing attribute getters, getter
     * names, toString, equals, hashCode, then setter names; a name passing several tests takes the
     * first branch, and unmatched names throw.
     */
    @Override
    public Object invoke(@SuppressWarnings("unused") final Object objProxy,
            final Method method, final Object[] args) {
        final String methodName = method.getName();

        if (AppLog.verboseEnabled) {
            AppLog.verbose("DataObjectInvocationHandler", "invoke() ["
                    + methodName + "] api[" + apiLevel + "]");
        }

        if (ReflectionUtils.isAttributeGetter(dataClass, methodName)) {
            return invokeAttributeGetter(method, methodName, args);
        } else if (ReflectionUtils.isGetterName(methodName)) {
            return invokeGetter(method, methodName);
        } else if (methodName.equals("toString")) {
            return data.toString();
        } else if (methodName.equals("equals")) {
            return isEqual(args[0]);
        } else if (methodName.equals("hashCode")) {
            return data.hashCode();
        } else if (ReflectionUtils.isSetterName(methodName)) {
            // The field name is the setter's name minus its first character. One argument stores a
            // plain value, two are an attribute key and value; other counts are only logged and
            // nothing is stored.
            String fieldName = "" + methodName.substring(1);
            if (1 == args.length) {
                setField(fieldName, args[0]);
            } else if (2 == args.length) {
                dispatchSetter(fieldName, args[0], args[1]);
            } else {
                if (AppLog.errorEnabled) {
                    AppLog.error("DataObjectInvocationHandler",
                            "invoke() called with ["
                                    + args.length + "] number of arguments");
                }
            }
            return null;
        }

        throw new JsonParcelException("Can't find implementation for ["
                + methodName + "]");
    }

    /**
     * Looks up args[0] in the JSON object stored under the method's name, then falls back to
     * args[1], then defaultValue; e.g. attr("a", 5) gives 7 when the map holds attr {"a":7}, and 5
     * when attr or its "a" entry is absent.
     */
    private Object invokeAttributeGetter(final Method method,
            final String methodName, final Object[] args) {
        final Object key = args[0];
        Object fallback = null;
        if (2 == args.length) {
            fallback = args[1];
        }

        if (AppLog.verboseEnabled) {
            AppLog.verbose("DataObjectInvocationHandler",
                    "  invokeMethodAttributeGetter() methodName[" + methodName
                            + "] key[" + key + "] fallback[" + fallback + "]");
        }

        if (!String.class.isAssignableFrom(key.getClass())) {
            throw new JsonParcelException(
                    "Attribute getter must have String key");
        } else {
            final Class<?> returnType = method.getReturnType();
            final String returnClassName = returnType.getName();
            final JSONObject attribs = data.optJSONObject(methodName);
            if (null == attribs) {
                if (null == fallback) {
                    return defaultValue(returnClassName);
                }

                return fallback;
            }

            // A stored JSON null is JSONObject.NULL, a non-null object, so it wins over the
            // fallback.
            final Object attribValue = attribs.opt((String) key);
            if (null != attribValue) {
                return attribValue;
            } else if (null != fallback) {
                return fallback;
            }

            return defaultValue(returnClassName);
        }
    }

    /**
     * false for boolean, the Integer 0 for every other name isPrimitiveName accepts, null for
     * object types.
     */
    private static Object defaultValue(final String returnClassName) {
        if (ReflectionUtils.isPrimitiveName(returnClassName)) {
            if (returnClassName.equals("boolean")) {
                return false;
            }

            return 0;
        }

        return null;
    }

    /**
     * Numeric primitives use opt accessors with 0 as default and narrow by cast, so a stored 300
     * read as byte gives 44. int is not listed and falls through to getTypedValue, where a missing
     * value becomes 0.
     */
    private Object invokeGetter(final Method method, final String methodName) {
        Object result = null;
        final Class<?> returnType = method.getReturnType();
        final String name = returnType.getName();
        if (name.equals("float")) {
            return (float) data.optDouble(methodName, 0);
        } else if (name.equals("byte")) {
            return (byte) data.optInt(methodName, 0);
        } else if (name.equals("short")) {
            return (short) data.optInt(methodName, 0);
        } else if (name.equals("long")) {
            return data.optLong(methodName, 0);
        } else if (name.equals("double")) {
            return data.optDouble(methodName, 0);
        } else if (name.equals("char")) {
            // An absent or empty string gives the char 0.
            final String tmp = data.optString(methodName, "");
            if ((null != tmp) && (tmp.length() > 0)) {
                return (char) data.optString(methodName, "").charAt(0);
            }
            return (char) 0;
        } else if (name.equals("boolean")) {
            result = data.opt(methodName);
            if (null != result) {
                return result;
            }
            return false;
        }

        return getTypedValue(method, methodName, returnType, name);
    }

    /**
     * Returns the stored object as is, except that a missing primitive becomes 0 and, at levels
     * isApiLevel3OrLater accepts, data-interface and collection return types are rebuilt as
     * proxies.
     */
    private Object getTypedValue(final Method method, final String methodName,
            final Class<?> returnType, final String typeName) {

        Object result = data.opt(methodName);

        if ((null == result) && (ReflectionUtils.isPrimitiveName(typeName))) {
            result = 0;
        } else {
            if ((result != null) && (ReflectionUtils.isApiLevel3OrLater(apiLevel))) {
                if (ReflectionUtils.isDataClass(returnType)) {
                    result = buildDataObject(returnType, result);
                } else if (ReflectionUtils.isCollectionClass(returnType)) {
                    result = buildCollection(returnType, method, result);
                }
            }
        }

        return result;
    }

    private Object buildDataObject(final Class<?> returnType,
            final Object result) {
        if (!ReflectionUtils.isJsonObjectClass(result.getClass())) {
            throw new JsonParcelException("Class ["
                    + result.getClass().getName() + "] is NOT JSON");
        }
        final DataInvocationHandler dataObjHandler = new DataInvocationHandler(
                returnType, (JSONObject) result);

        return dataObjHandler.toProxy();
    }

    /**
     * The element type comes from the generic return type, so List<Location> over [{...},{...}]
     * gives two Location proxies; since that check is inside the loop, an empty array yields an
     * empty collection unchecked. A JSONException, such as from a non-object element, is printed
     * and the collection built so far is returned.
     */
    private Object buildCollection(final Class<?> returnType,
            final Method method, final Object result) {
        Object collection = ReflectionUtils.newCollectionInstance(returnType);

        JSONArray jsonArrObj = null;
        try {
            jsonArrObj = new JSONArray(result.toString());
            for (int idx = 0, total = jsonArrObj.length(); idx < total; ++idx) {
                final JSONObject jsonObj = jsonArrObj.getJSONObject(idx);
                final Type colType = method.getGenericReturnType();
                if (colType instanceof ParameterizedType) {
                    final ParameterizedType pt = (ParameterizedType) colType;
                    final Class<?> colClazz = (Class<?>) pt
                            .getActualTypeArguments()[0];

                    if (!ReflectionUtils.isDataClass(colClazz)) {
                        throw new JsonParcelException("Not supported collection ["
                                + colClazz.getName()
                                + "]. Only collections of Data objects are supported.");
                    }

                    final Object objProxy = new DataInvocationHandler(
                            colClazz, jsonObj).toProxy();

                    ReflectionUtils.addToCollection(collection, objProxy);
                } else {
                    throw new JsonParcelException("Not supported collection ["
                            + method.getName()
                            + "]. Only collections of Data objects are supported.");
                }
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }

        return collection;
    }

    /**
     * The empty key it passes makes putAttribute throw, so it only works for names that are not
     * attribute getters.
     */
    public void setField(final String methodName, final Object value) {
        dispatchSetter(methodName, "", value);
    }

    /**
     * methodName is the getter whose value is set, as in LocationFactory's setField("getLatitude",
     * ...); uid needs an Integer and goes to ReflectionUtils.addUid.
     */
    public void dispatchSetter(final String methodName, final Object jsonKey,
            final Object arg0) {

        if (AppLog.verboseEnabled) {
            AppLog.verbose("DataObjectInvocationHandler",
                    "setter() methodName[" + methodName + "] key[" + jsonKey
                            + "] value[" + arg0 + "] api[" + apiLevel + "]");
        }

        if (!hasMethod(methodName)) {
            throw new JsonParcelException("Method [" + methodName
                    + "] does not exist in [" + dataClass.getName() + "]");
        }

        if (ReflectionUtils.isAttributeGetter(dataClass, methodName)) {
            putAttribute(methodName, jsonKey, arg0);
        } else if (ReflectionUtils.isGetterName(methodName)) {
            putValue(methodName, arg0);
        } else if (methodName.equals("uid")) {
            ReflectionUtils.addUid(data, (Integer) arg0);
        } else if (methodName.equals("api_level")) {
            try {
                data.put(methodName, (Integer) arg0);
            } catch (final JSONException e) {
                throw new JsonParcelException("JSONException when calling setter["
                        + methodName + "] arg[" + arg0 + "]", e);
            }
        } else {
            throw new JsonParcelException("Should be called with getter name ["
                    + methodName + "]");
        }
    }

    /**
     * A data-object value is stored as its handler's own JSONObject, so the map stays plain JSON
     * that getters can turn back into a proxy; such a value must be a proxy with a
     * DataInvocationHandler or the cast fails.
     */
    private void putValue(final String methodName, final Object arg0) {
        try {
            boolean jsonSetter = false;

            if ((ReflectionUtils.isApiLevel3OrLater(apiLevel)) && (null != arg0)) {
                if (ReflectionUtils.isDataClass(arg0.getClass())) {
                    DataInvocationHandler dataHandler = (DataInvocationHandler) Proxy
                            .getInvocationHandler(arg0);
                    data.put(methodName, dataHandler.getData());
                    jsonSetter = true;
                }
            }

            if (!jsonSetter) {
                data.put(methodName, arg0);
            }
        } catch (final JSONException e) {
            throw new JsonParcelException("JSONException when calling setter["
                    + methodName + "] arg[" + arg0 + "]", e);
        }
    }

    private void putAttribute(final String methodName, final Object jsonKey,
            final Object arg0) {
        // This rejects the empty key that setField passes; a null key instead fails later at
        // getClass.
        if ("".equals(jsonKey)) {
            throw new JsonParcelException(
                    "key for attribute setter is needed for attribute getter");
        }
        JSONObject attribs = data.optJSONObject(methodName);
        if (null == attribs) {
            attribs = new JSONObject();
        }

        if (!String.class.isAssignableFrom(jsonKey.getClass())) {
            throw new JsonParcelException(
                    "Attribute setter must have String key");
        }

        try {
            attribs.put((String) jsonKey, arg0);
            data.put(methodName, attribs);
        } catch (final JSONException e) {
            throw new JsonParcelException(
                    "JSONException when calling attribute setter[" + methodName
                            + "] key[" + jsonKey + "] value[" + arg0 + "]", e);
        }
    }

    /**
     * Each call makes a new proxy over this handler, so all of them share one map.
     */
    public Object toProxy() {
        return Proxy.newProxyInstance(dataClass.getClassLoader(),
                new Class[] { dataClass }, this);
    }

    Class<?> getDataClass() {
        return dataClass;
    }

    /**
     * The live map, not a copy; ReflectionObjectBuilder serializes it and putValue nests it.
     */
    JSONObject getData() {
        return data;
    }

    /**
     * Names must match a method declared directly on the interface, or an info method;
     * getDeclaredMethods omits inherited methods, so names declared only on a superinterface are
     * rejected.
     */
    private boolean hasMethod(final String methodName) {
        if (methodName.equals("uid")) {
            return true;
        } else if (methodName.equals("api_level")) {
            return true;
        }

        if (null == methods) {
            methods = dataClass.getDeclaredMethods();
            if (ReflectionUtils.isInfoClass(dataClass)) {
                final List<Method> methodList = new ArrayList<Method>();
                methodList.addAll(Arrays.asList(methods));
                methodList.addAll(Arrays.asList(ReflectionUtils.getInfoMethods()));
                methods = methodList.toArray(new Method[methodList.size()]);
            }
        }

        for (final Method method : methods) {
            if (methodName.equals(method.getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * A non-zero uid in this map decides alone, e.g. uid 5 against uid 5 is true whatever else
     * differs; a missing or zero uid, read as 0 by optInt, hands the check to
     * ReflectionUtils.compareDataObjects. Non-proxies and foreign handlers are never equal.
     */
    private boolean isEqual(final Object obj) {
        if ((null != obj) && (Proxy.isProxyClass(obj.getClass()))) {
            final InvocationHandler objHandlerProxy = Proxy
                    .getInvocationHandler(obj);
            if (DataInvocationHandler.class.isAssignableFrom(objHandlerProxy
                    .getClass())) {
                final DataInvocationHandler objHandler = (DataInvocationHandler) objHandlerProxy;
                final int uid = data.optInt("uid");
                if (0 != uid) {
                    return (uid == objHandler.data.optInt("uid"));
                }

                return ReflectionUtils.compareDataObjects((NavAppApi) toProxy(),
                        (NavAppApi) objHandler.toProxy());
            }
        }

        return false;
    }
}
