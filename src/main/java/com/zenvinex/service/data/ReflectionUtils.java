package com.zenvinex.service.data;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.selvato.json.JsonParcelException;
import com.selvato.json.log.AppLog;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collection of all the util routines required for doing the Reflection magic
 *
 */
public class ReflectionUtils {

    /**
     * Static fields initialize in textual order, so these calls run before primitiveTypes below is
     * assigned. Any failure here makes initialization of ReflectionUtils itself fail, so only
     * real, loadable class names belong in this list.
     */
    private static final Class<?> dataClass       = loadClass("com.tomtom.navapp.internals.Data");
    private static final Class<?> infoClass       = loadClass("com.tomtom.navapp.Info");
    private static final Class<?> dataHandlerClass = loadClass("com.tomtom.navapp.internals.DataObjectInvocationHandler");
    private static final Class<?> callbackClass   = loadClass("com.tomtom.navapp.internals.Callback");
    private static final Class<?> exceptionClass   = loadClass("java.lang.Exception");
    private static final Class<?> runtimeExceptionClass   = loadClass("java.lang.RuntimeException");
    private static final Class<?> internalExceptionClass  = loadClass("com.tomtom.navui.api.NavAppInternalException");
    private static final Class<?> collectionClass         = loadClass("java.util.Collection");
    private static final Class<?> listClass               = loadClass("java.util.List");
    private static final Class<?> arrayListClass          = loadClass("java.util.ArrayList");
    private static final Class<?> jsonObjectClass         = loadClass("org.json.JSONObject");
    private static final Class<?> jsonArrayClass          = loadClass("org.json.JSONArray");

    private static final Map<String, Class<?>> primitiveTypes = new HashMap<String, Class<?>>();
    private static final List<Class<?>> boxedTypes;

    static {
        // Looked up by loadClass only after Class.forName fails, which it does for primitive names
        // such as "int".
        primitiveTypes.put("int",    Integer.TYPE);
        primitiveTypes.put("float",  Float.TYPE);
        primitiveTypes.put("long",   Long.TYPE);
        primitiveTypes.put("double", Double.TYPE);
        primitiveTypes.put("bool",   Boolean.TYPE);
        primitiveTypes.put("byte",   Byte.TYPE);
        primitiveTypes.put("short",  Short.TYPE);
        primitiveTypes.put("char",   Character.TYPE);
        primitiveTypes.put("void",   Void.TYPE);

        // Both "bool" and "boolean" map to Boolean.TYPE, so either spelling resolves.
        primitiveTypes.put("boolean",Boolean.TYPE);

        // The order is irrelevant because isBoxedType stops at the first match. These wrapper
        // classes are final, so isAssignableFrom behaves as an exact class match.
        boxedTypes = new ArrayList<Class<?>>();
        boxedTypes.add(Integer.class);
        boxedTypes.add(Float.class);
        boxedTypes.add(Long.class);
        boxedTypes.add(Double.class);
        boxedTypes.add(Boolean.class);
        boxedTypes.add(Byte.class);
        boxedTypes.add(Short.class);
        boxedTypes.add(Character.class);
        boxedTypes.add(Void.class);
    }

    private static int counter = 0;


    /**
     * Get a Class from a className.
     *
     * @param clzname - name of the class that needs to be loaded
     * @return the Class
     */
    static Class<?> loadClass(String clzname) {

        // Resolves a class name, falling back to primitiveTypes. For example, "int" gives
        // Integer.TYPE and "bool" gives Boolean.TYPE. Any other unknown name throws
        // JsonParcelException, which is unchecked because this method declares no throws clause.
        Class<?> retClass = null;

        try {
            retClass = Class.forName(clzname);
        }
        catch (ClassNotFoundException cnfEx) {
            if (AppLog.verboseEnabled) {
                AppLog.verbose("ReflectionUtils.getClassFromName", "Cannot find class[" + clzname + "] trying to find a Primitive type instead...");
            }
            if (primitiveTypes.containsKey(clzname)) {
                return (Class<?>) primitiveTypes.get(clzname);
            }
            throw new JsonParcelException("Cannot find class[" + clzname + "]");
        }
        return retClass;
    }

    /**
     * Invoke a method.
     *
     * @param methodName - the method to invoke
     * @return the return value
     */
    static Object invokeMethod(Method methodName, Object instance, Object ... args) {

        // Reflection misuse, such as wrong argument count or no access, becomes
        // JsonParcelException. An exception thrown by the invoked method itself is wrapped in a
        // plain RuntimeException instead, so callers that catch only JsonParcelException still see
        // it.
        try {
            return methodName.invoke(instance, args);

        }
        catch (IllegalArgumentException e) {
            throw new JsonParcelException(e);

        }
        catch (IllegalAccessException e) {
            throw new JsonParcelException(e);

        }
        catch (InvocationTargetException targetEx) {
            throw new RuntimeException(targetEx);
        }
    }

    static boolean isPrimitiveName(String typeName) {
        return primitiveTypes.containsKey(typeName);
    }

    static boolean isBoxedType(Class<?> clz) {

        for (Class<?> boxedType : boxedTypes) {
            if (boxedType.isAssignableFrom(clz)) {
                return true;
            }
        }
        return false;
    }


    /**
     * @param clz
     * @return Class is primitive or a String
     */
    static boolean isPrimitiveOrString(Class<?> clz) {
        // Boxed types such as Integer return false here; use isBoxedType for them.
        return (clz.isPrimitive() || clz.getName().equals("java.lang.String"));
    }

    /**
     * @param clz
     * @return Class is Enum
     */
    static boolean isEnumClass(Class<?> clz) {
        return (clz.isEnum());
    }

    /**
     * @param clz
     * @return Class is Data class
     */
    static boolean isDataClass(Class<?> clz) {
        return (dataClass.isAssignableFrom(clz));
    }

    /**
     * @param clz
     * @return Class is Info class
     */
    static boolean isInfoClass(Class<?> clz) {
        return (infoClass.isAssignableFrom(clz));
    }

    static Method[] getInfoMethods() {
        return infoClass.getDeclaredMethods();
    }

    /**
     * @param clz
     * @return Class is JSONObject class
     */
    static boolean isJsonObjectClass(Class<?> clz) {
        return (jsonObjectClass.isAssignableFrom(clz));
    }

    /**
     * @param clz
     * @return Class is JSONArray class
     */
    static boolean isJsonArrayClass(Class<?> clz) {
        return (jsonArrayClass.isAssignableFrom(clz));
    }

    /**
     * @param clz
     * @return Class is Callback class
     */
    static boolean isCallbackClass(Class<?> clz) {
        return (callbackClass.isAssignableFrom(clz));
    }

    /**
     * @param clz
     * @return Class is Exception class
     */
    static boolean isExceptionClass(Class<?> clz) {
        return (exceptionClass.isAssignableFrom(clz));
    }

    /**
     * @param clz
     * @return Class is a Collection
     */
    static boolean isCollectionClass(Class<?> clz) {
        return (collectionClass.isAssignableFrom(clz));
    }

    /**
     * @param obj
     * @return iterator of a Collection
     */
    static Iterator<?> getIterator(Object obj) {
        return ((Collection<?>) obj).iterator();
    }

    /**
     * @param clz
     * @return the Runtime name of a Collection (e.g: java.util.List)
     */
    static String getCollectionTypeName(Class<?> clz) {

        // Only List subtypes are supported, and the interface name is returned rather than the
        // concrete class. For example, ArrayList gives "java.util.List". Any other collection, or
        // a non-collection, throws.
        String retValue;
        if (isCollectionClass(clz)) {
            if (listClass.isAssignableFrom(clz)) {
                retValue = listClass.getName();
            }
            else {
                throw new JsonParcelException("getCollectionType - non supported Collection type [" + clz.getName() + "]");
            }
        }
        else {
            throw new JsonParcelException("getCollectionType - non supported Collection type [" + clz.getName() + "]");
        }
        return retValue;
    }

    /**
     * @param clz
     * @return a new empty instance of a Collection
     */
    static Object newCollectionInstance(Class<?> clz) {

        // Every List type, including LinkedList, yields a new ArrayList. The result matches the
        // interface but not necessarily the requested concrete class.
        Object retObject;
        if (isCollectionClass(clz)){
            if (listClass.isAssignableFrom(clz)) {
                try {
                    retObject = arrayListClass.newInstance();
                }
                catch (InstantiationException instantEx) {
                    throw new JsonParcelException("Failed instantiating [" + arrayListClass.getName() + "]", instantEx);
                }
                catch (IllegalAccessException accessEx) {
                    throw new JsonParcelException("Can't access constructor for [" + arrayListClass.getName() + "]", accessEx);
                }
            }
            else {
                throw new JsonParcelException("getCollectionType - non supported Collection type [" + clz.getName() + "]");
            }
        }
        else {
            throw new JsonParcelException("getCollectionType - non supported Collection type [" + clz.getName() + "]");
        }
        return retObject;
    }

    @SuppressWarnings("unchecked")
    static boolean addToCollection(Object collection, Object object) {

        // Returns Collection.add's own result, so a Set-like collection may return false for a
        // duplicate.
        if (isCollectionClass(collection.getClass())) {
            return ((Collection<Object>) collection).add(object);
        }
        else {
            throw new JsonParcelException("addObjectToCollection - NOT a collection [" + collection.getClass().getName() + "]");
        }
    }

    static boolean isDataHandlerClass(Class<?> clz) {
        return (dataHandlerClass.isAssignableFrom(clz));
    }

    static Class<?> getDataClassFromHandler(Object invoker) {
        // The check is against the loaded handler class. Any other handler type throws
        // JsonParcelException.
        if (isDataHandlerClass(invoker.getClass())) {
            return (DataInvocationHandler.class.cast(invoker)).getDataClass();
        }
        else {
            throw new JsonParcelException("getDataClassFromHandler - Object (" + invoker.getClass().getName() + ") is NOT a DataObjectInvocationHandler");
        }
    }

    static boolean isGetterName(String methodName) {
        // This is a prefix test only, so a bare "get" or names like "getaway" also count as
        // getters.
        return methodName.startsWith("get");
    }

    /**
     * The parameter dataClass shadows the static field of the same name. Both an Info type and the
     * "getAttribute" prefix are required.
     */
    static boolean isAttributeGetter(Class<?> dataClass, String methodName) {
        return  (isInfoClass(dataClass) && methodName.startsWith("getAttribute"));
    }

    static boolean isSetterName(String methodName) {
        return methodName.startsWith("set");
    }

    /**
     * @param method
     * @return the name of the class that declared the method
     */
    static String getDeclaringClassName(Method method) {
        return method.getDeclaringClass().getName();
    }

    static int getApiLevel(JSONObject jsonObject) {
        // A missing or non-numeric "api_level" reads as 0, which isApiLevelBelow3 treats as below
        // 3.
        return jsonObject.optInt("api_level", 0);
    }

    // Enables the detailed comparison logging
    public static boolean loggingEnabled = false;
    
    /**
     * Compare two different Data objects to see if their data content is equivalent.
     * 
     * @param m1
     *            The first object to compare
     * @param m2
     *            The second object to compare
     * @return True if the objects have the same Data content
     */
    public static boolean compareDataObjects(NavAppApi m1, NavAppApi m2) {

        // Only the detailed trace depends on loggingEnabled. Failure reasons are logged whenever
        // verbose logging is on.
        if (loggingEnabled && AppLog.verboseEnabled) {
            AppLog.verbose("ReflectionUtils", ">> compareTwoDataObjects obj1[" + ((m1 != null) ? m1 : "null") + "] obj2[" + ((m2 != null) ? m2 : "null") + "]");
        }
        // Check that both of them are not null
        if ((m1 != null) && (m2 != null)) {

            // Both mocks must be Data object
            if (!isDataClass(m1.getClass())) {
                if (AppLog.verboseEnabled) {
                    AppLog.verbose("ReflectionUtils", "compareTwoDataObjects fail arg 1 [" + m1 + "] is not a Data object");
                }
                return false;
            }
            if (!isDataClass(m2.getClass())) {
                if (AppLog.verboseEnabled) {
                    AppLog.verbose("ReflectionUtils", "compareTwoDataObjects fail arg 2 [" + m2 + "] is not a Data object");
                }
                return false;
            }

            // Both mocks must belong to the same Data model class
            if (!m1.getClass().equals(m2.getClass())) {
                if (AppLog.verboseEnabled) {
                    AppLog.verbose("ReflectionUtils", "compareTwoDataObjects fail Data objects are not the same class");
                }
                return false;
            }

            // Verify that both mocks have the same number of methods
            Method[] methods1 = m1.getClass().getMethods();
            Method[] methods2 = m2.getClass().getMethods();
            if (methods1.length != methods2.length) {
                if (AppLog.verboseEnabled) {
                    AppLog.verbose("ReflectionUtils", "compareTwoDataObjects fail different number of methods [" + methods1.length + "][" + methods2.length + "]");
                }
                return false;
            }

            // Fetch all the methods on the first mock object and execute it to compare with the second object
            for (Method method : methods1) {

                String methodName = method.getName();
                // Names that Proxy also exposes are skipped. For example, getClass is inherited by
                // Proxy from Object, so it is never compared.
                if (isGetterName(methodName) && !isProxyMethod(methodName)) {

                    if (loggingEnabled && AppLog.verboseEnabled) {
                        AppLog.verbose("ReflectionUtils", "   > methodName[" + methodName + "]");
                    }
                    Class<?> returnType = method.getReturnType();

                    if (isAttributeGetter(m1.getClass(), methodName)) {

                        if (loggingEnabled && AppLog.verboseEnabled) {
                            AppLog.verbose("ReflectionUtils", "     isAttributeGetter");
                        }
                        if (!compareAttributeGetters(m1, m2, method, methodName)) {
                            return false;
                        }
                    }
                    else {

                        // first element extracted from the first object
                        Object ret1 = null;
                        // A JsonParcelException leaves the value null. A getter that takes
                        // parameters fails invocation on both objects, so it compares as null to
                        // null and counts as equal. An exception thrown by the getter itself
                        // propagates out of this method.
                        try {
                            ret1 = ReflectionUtils.invokeMethod(method, m1);
                        }
                        catch (JsonParcelException ignored) {
                            // just continue
                        }

                        // second element extracted from the second object
                        Object ret2 = null;
                        try {
                            ret2 = ReflectionUtils.invokeMethod(method, m2);
                        }
                        catch (JsonParcelException ignored) {
                            // just continue
                        }

                        // if the objects themselves are Data we compare the json content of these objects
                        if (isDataClass(returnType)) {

                            if (loggingEnabled && AppLog.verboseEnabled) {
                                AppLog.verbose("ReflectionUtils", "     isDataClass[" + returnType + "]");
                            }

                            // The cast holds because the getter's return type was just checked to
                            // be a Data class. Two null results compare as equal.
                            if (!compareDataObjects((NavAppApi) ret1, (NavAppApi) ret2)) {
                                return false;

                            }
                        }

                        // the return value is a json object
                        else if (isJsonObjectClass(returnType)) {

                            if (loggingEnabled && AppLog.verboseEnabled) {
                                AppLog.verbose("ReflectionUtils", "     isJsonClass[" + returnType + "]");
                            }

                            if (!compareJsonObjects((JSONObject) ret1, (JSONObject) ret2)) {
                                return false;
                            }
                        }

                        // the object is not Data neither a JSON object so use the equals() to compare them
                        else {

                            if (loggingEnabled && AppLog.verboseEnabled) {
                                AppLog.verbose("ReflectionUtils", "     comparing [" + ret1 + "][" + ret2 + "]");
                            }

                            // equals is type-sensitive, so Integer 1 and Long 1 count as different
                            // values.
                            if (ret1 != null && ret2 != null) {
                                if (!ret1.equals(ret2)) {
                                    if (AppLog.verboseEnabled) {
                                        AppLog.verbose("ReflectionUtils", "compareTwoDataObjects fail method[" + methodName + "] ret1[" + ret1 + "] ret2[" + ret2 + "]");
                                    }
                                    return false;
                                }
                            }
                            else if (ret1 != ret2) {
                                if (AppLog.verboseEnabled) {
                                    AppLog.verbose("ReflectionUtils", "compareTwoDataObjects fail method[" + methodName + "] ret1[" + ret1 + "] ret2[" + ret2 + "]");
                                }
                                return false;
                            }
                        }
                    }
                }
            }
            // Reached only when every compared getter matched. The first mismatch returns false
            // immediately.
            return true;
        }

        // if both objects are null it is OK
        else if (m1 == m2) {
            return true;

        }
        else {
            if (AppLog.verboseEnabled) {
                AppLog.verbose("ReflectionUtils", "compareTwoDataObjects fail obj1[" + ((m1 != null) ? m1 : "null") + "] obj2[" + ((m2 != null) ? m2 : "null") + "]");
            }
            return false;
        }
    }

    private static boolean isProxyMethod(String methodName) {

        // The method list is fetched on every call. Matching is by name only, ignoring parameter
        // types.
        Method[] proxyMethods = Proxy.class.getMethods();
        for (Method proxyMeth : proxyMethods) {
            if (methodName.equals(proxyMeth.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only one-parameter attribute getters are compared. Others return true without being checked.
     */
    private static boolean compareAttributeGetters(NavAppApi m1, NavAppApi m2, Method method, String methodName) {

        if (loggingEnabled && AppLog.verboseEnabled) {
            AppLog.verbose("ReflectionUtils", ">> compareTwoAttributeGetterMethods methodName[" + methodName + "]");
        }
        // Both mocks must be AttributeGetters object
        if (!isAttributeGetter(m1.getClass(), methodName)) {
            if (AppLog.verboseEnabled) {
                AppLog.verbose("ReflectionUtils", "compareTwoAttributeGetterMethods fail arg 1 [" + m1 + "] is not a AttributeGetter object");
            }
            return false;
        }
        if (!isAttributeGetter(m2.getClass(), methodName)) {
            if (AppLog.verboseEnabled) {
                AppLog.verbose("ReflectionUtils", "compareTwoAttributeGetterMethods fail arg 2 [" + m2 + "] is not a AttributeGetter object");
            }
            return false;
        }
        Class<?>[] paramClass = method.getParameterTypes();
        if (loggingEnabled && AppLog.verboseEnabled) {
            AppLog.verbose("ReflectionUtils", "   > params[" + paramClass.length + "]");
        }

        // Rather than calling the getter, the raw JSON stored under the method name is compared.
        // Both objects must be proxies with a DataInvocationHandler; Proxy.getInvocationHandler
        // throws IllegalArgumentException otherwise.
        if (paramClass.length == 1) {
            // we need to add some tricks, since a attributes getter has input variable
            // the class of the Data object is a proxy, instead we need to extract
            // it from the invocation handler and then we have access to the json content
            JSONObject data1 = ((DataInvocationHandler) Proxy.getInvocationHandler(m1)).getData();
            JSONObject data2 = ((DataInvocationHandler) Proxy.getInvocationHandler(m2)).getData();
            JSONObject jsonObj1 = data1.optJSONObject(methodName);
            JSONObject jsonObj2 = data2.optJSONObject(methodName);
            if (!compareJsonObjects(jsonObj1, jsonObj2)) {
                return false;
            }
        }
        return true;
    }

    private static boolean compareJsonObjects(JSONObject jsonObj1, JSONObject jsonObj2) {

        if (loggingEnabled && AppLog.verboseEnabled) {
            AppLog.verbose("ReflectionUtils", ">> compareTwoJSONObjects obj1[" + ((jsonObj1 != null)?jsonObj1:"null") + "] obj2[" + ((jsonObj2 != null)?jsonObj2:"null") + "]");
        }
        // Check that both of them are not null
        if ((jsonObj1 != null) && (jsonObj2 != null)) {

            // Both must be JSONObject
            if (!isJsonObjectClass(jsonObj1.getClass())) {
                if (AppLog.verboseEnabled) {
                    AppLog.verbose("ReflectionUtils", "compareTwoJSONObjects fail arg 1 [" + jsonObj1 + "] is not a JSONObject");
                }
                return false;
            }
            if (!isJsonObjectClass(jsonObj2.getClass())) {
                if (AppLog.verboseEnabled) {
                    AppLog.verbose("ReflectionUtils", "compareTwoJSONObjects fail arg 2 [" + jsonObj2 + "] is not a JSONObject");
                }
                return false;
            }

            // Verify that both have the same number of keys
            if (jsonObj1.length() != jsonObj2.length()) {
                if (AppLog.verboseEnabled) {
                    AppLog.verbose("ReflectionUtils", "compareTwoJSONObjects fail different number of keys [" + jsonObj1.length() + "][" + jsonObj2.length() + "]");
                }
                return false;
            }

            // Compare the value of each key of the first object with the one of the second object
            Iterator<String> it = jsonObj1.keys();
            while (it.hasNext()) {

                String key = it.next();
                if (loggingEnabled && AppLog.verboseEnabled) {
                    AppLog.verbose("ReflectionUtils", "   > json-key[" + key + "]");
                }

                // grab the content of each json key
                Object ret1 = jsonObj1.opt(key);
                Object ret2 = jsonObj2.opt(key);

                if (ret1 != null && ret2 != null) {

                    // if it is a JSON object we compare recursively
                    if (isJsonObjectClass(ret1.getClass())) {
                        if (loggingEnabled && AppLog.verboseEnabled) {
                            AppLog.verbose("ReflectionUtils", "     isJsonClass[" + ret1.getClass() + "]");
                        }
                        if (!compareJsonObjects((JSONObject) ret1, (JSONObject) ret2)) {
                            return false;
                        }
                    }

                    // if it is a JSON array we compare element by element
                    else if (isJsonArrayClass(ret1.getClass()) && isJsonArrayClass(ret2.getClass())) {
                        if (!compareJsonArrays((JSONArray) ret1, (JSONArray) ret2)) {
                            if (AppLog.verboseEnabled) {
                                AppLog.verbose("ReflectionUtils", "compareTwoJSONObjects fail method[" + key + "] ret1[" + ret1 + "] ret2[" + ret2 + "]");
                            }
                            return false;
                        }
                    }

                    // the object is not a JSON object so use the equals() to compare them
                    else {

                        if (loggingEnabled && AppLog.verboseEnabled) {
                            AppLog.verbose("ReflectionUtils", "     comparing [" + ret1 + "][" + ret2 + "]");
                        }
                        if (!ret1.equals(ret2)) {
                            if (AppLog.verboseEnabled) {
                                AppLog.verbose("ReflectionUtils", "compareTwoJSONObjects fail method[" + key + "] ret1[" + ret1 + "] ret2[" + ret2 + "]");
                            }
                            return false;
                        }
                    }
                }
                else {
                    if (loggingEnabled && AppLog.verboseEnabled) {
                        AppLog.verbose("ReflectionUtils", "     comparing [" + ret1 + "][" + ret2 + "]");
                    }
                    if (ret1 != ret2) {
                        if (AppLog.verboseEnabled) {
                            AppLog.verbose("ReflectionUtils", "compareTwoJSONObjects fail method[" + key + "] ret1[" + ret1 + "] ret2[" + ret2 + "]");
                        }
                        return false;
                    }
                }
            }
            return true;
        }

        // if both objects are null it is OK
        else if (jsonObj1 == jsonObj2) {
            if (AppLog.verboseEnabled) {
                AppLog.verbose("ReflectionUtils", "compareTwoJSONObjects both are null");
            }
            return true;
        }
        else {
            if (AppLog.verboseEnabled) {
                AppLog.verbose("ReflectionUtils", "compareTwoJSONObjects fail obj1[" + ((jsonObj1 != null) ? jsonObj1 : "null") + "] obj2[" + ((jsonObj2 != null) ? jsonObj2 : "null") + "]");
            }
            return false;
        }
    }

    private static boolean compareJsonArrays(JSONArray arr1, JSONArray arr2) {

        if (arr1.length() != arr2.length()) {
            return false;
        }
        for (int i = 0; i < arr1.length(); i++) {
            Object v1 = arr1.opt(i);
            Object v2 = arr2.opt(i);
            if (v1 instanceof JSONObject && v2 instanceof JSONObject) {
                if (!compareJsonObjects((JSONObject) v1, (JSONObject) v2)) {
                    return false;
                }
            }
            else if (v1 instanceof JSONArray && v2 instanceof JSONArray) {
                if (!compareJsonArrays((JSONArray) v1, (JSONArray) v2)) {
                    return false;
                }
            }
            else if ((v1 == null) ? (v2 != null) : !v1.equals(v2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes from the json content of the invoker the methods that the api level 1 version
     * of the data class does not have, recursing into Data return values.
     *
     * @param dataClass
     *            the class modelling the content
     * @param invoker
     *            the proxy whose invocation handler holds the json content
     */
    public static void filterOutNewApis(Class<?> dataClass, Object invoker) {

        // A null invoker is a no-op. The handler's JSON is modified in place, so the proxy itself
        // loses the removed entries.
        if (invoker != null) {

            // reflect for all the methods and compare on each model path
            DataInvocationHandler dataHandler = (DataInvocationHandler) Proxy.getInvocationHandler(invoker);
            JSONObject jsonObject = dataHandler.getData();

            String dataClassName = dataClass.getName();

            Class<?> dataLevelClass = null;
            try {
                // The level-1 counterpart is found by simple name. For example, "a.b.Route" maps
                // to "com.tomtom.navapp.compatibility.apilevel1.Route". If there is no
                // counterpart, nothing is removed here or in nested Data values.
                dataLevelClass = loadApiLevelClass(dataClassName);
            }
            catch (JsonParcelException ignored) {
                if (AppLog.infoEnabled) {
                    AppLog.info("ReflectionUtils", "filterOutNewAPIs can't find [" + dataClassName + "]");
                }
                return;
            }

            Method[] nativeMethods = dataLevelClass.getMethods();
            for (Method method : dataClass.getMethods()) {

                String methodName = method.getName();
                // Methods are matched by name alone, and each method name doubles as its JSON key.
                if (hasMethodNamed(nativeMethods, methodName)) {

                    Class<?> retType = method.getReturnType();
                    if (isDataClass(retType)) {
                        // The getter is called with no arguments. If it requires parameters,
                        // invokeMethod throws JsonParcelException, and this method does not catch
                        // it.
                        Object retObject = ReflectionUtils.invokeMethod(method, invoker);
                        if (retObject != null) {
                            filterOutNewApis(retType, retObject);
                        }
                    }
                }
                else {
                    try {
                        if (AppLog.infoEnabled) {
                            AppLog.info("ReflectionUtils", "filterOutNewAPIs is removing [" + methodName + "] from [" + dataClassName + "]");
                        }
                        // In org.json, putting a null value removes the key rather than storing
                        // null.
                        jsonObject.put(methodName, null);
                    }
                    catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }
                }
            }
        }
    }

    private static boolean hasMethodNamed(Method[] methods, String methodName) {

        for (Method method : methods) {
            if (methodName.equals(method.getName())) {
                return true;
            }
        }
        return false;
    }

    private static Class<?> loadApiLevelClass(String className) {
        // When the name contains no dot, lastIndexOf returns -1 and the whole name is kept. A
        // nested class keeps its "Outer$Inner" form.
        String pureClassName = className.substring(className.lastIndexOf('.') + 1);
        return loadClass("com.tomtom.navapp.compatibility.apilevel1." + pureClassName);
    }

    /**
     * Used to add UID to the DataObject json content.
     * 
     * @param jsonObject
     * @param uid
     */
    static void addUid(JSONObject jsonObject, int uid) {

        // Throw exception in case when there is a case where UID is 0
        if (uid == 0) {
            throw new JsonParcelException("Trying to remove UID from DataObject");
        }

        // A missing or non-numeric "uid" reads as 0 and is therefore overwritten. Any other
        // existing value blocks the write, so a uid can be set only once.
        int localUid = jsonObject.optInt("uid");

        // Throw exception in case the DataObject already has a UID
        if (localUid != 0) {
            throw new JsonParcelException("DataObject already contains a UID");
        }

        try {
            jsonObject.put("uid", uid);
        }
        catch (JSONException jsonException) {
            throw new JsonParcelException("JSONException when trying to add UID", jsonException);
        }
    }

    /**
     * 
     * @param apiLevel
     * @return True if the api level is lower than 3
     */
    public static boolean isApiLevelBelow3(int apiLevel) {
        // This check and isApiLevel3OrLater are exact complements. For example, 2 is below 3 and 3
        // is "3 or later".
        return apiLevel < 3;
    }

    /**
     * 
     * @param apiLevel
     * @return True if the api level is equal or greater than 3
     */
    public static boolean isApiLevel3OrLater(int apiLevel) {
        return apiLevel >= 3;
    }
    
}
