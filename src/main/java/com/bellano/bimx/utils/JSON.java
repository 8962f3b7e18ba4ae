/*
 * Converts between JSON text and plain Java collections. FromString parses with org.json and
 * recursively turns each JSONObject into a HashMap, each JSONArray into an ArrayList and
 * JSONObject.NULL into null. JSONToString rebuilds org.json objects from such trees and serializes
 * them. GetType maps values to the shared JSON_TYPE_* codes, which IterateOverItems passes to a
 * native callback for each map entry. The public methods catch failures and return null rather
 * than throw.
 */
package com.bellano.bimx.utils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class JSON {
    private static final String TAG = JSON.class.getName();

    /**
     * Only a top-level object or array is converted. Both a bare scalar such as 42 and malformed
     * input end up returning null.
     */
    public static Object FromString(String value) {
        try {
            JSONTokener tok = new JSONTokener(value);
            Object obj = tok.nextValue();
            if (obj instanceof JSONObject) {
                JSONObject jobj = (JSONObject) obj;
                return ConvertToMap(jobj);
            } else if (obj instanceof JSONArray) {
                JSONArray jarr = (JSONArray) obj;
                return ConvertToList(jarr);
            } else
                XLog.e(TAG, "Unknown/unhandled JSON value returned from JSONTokener!");
        } catch (Throwable e) {
            XLog.e(TAG, "Exception during json parser: ", e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each value goes through FromJson, so nested objects and arrays are converted at every depth.
     * The HashMap keeps no key order.
     */
    private static HashMap ConvertToMap(JSONObject jobj) throws JSONException {
        HashMap hashMap = new HashMap();
        Iterator keys = jobj.keys();
        while (keys.hasNext()) {
            String str = (String) keys.next();
            hashMap.put(str, FromJson(jobj.get(str)));
        }
        return hashMap;
    }

    /**
     * Builds a new map of converted values rather than editing the caller's map. A non-String key
     * throws ClassCastException at the cast, and the public callers catch it.
     */
    private static JSONObject ConvertFromMap(HashMap map) throws JSONException {
        HashMap finalMap = new HashMap();
        Iterator keys = map.keySet().iterator();
        while (keys.hasNext()) {
            String str = (String) keys.next();
            finalMap.put(str, ToJson(map.get(str)));
        }
        return new JSONObject(finalMap);
    }

    private static ArrayList ConvertToList(JSONArray jarr) throws JSONException {
        ArrayList list = new ArrayList();
        for (int i = 0; i < jarr.length(); ++i) {
            list.add(FromJson(jarr.get(i)));
        }
        return list;
    }

    /**
     * Each element is converted before JSONArray wraps the list, so nested HashMap and ArrayList
     * values become JSONObject and JSONArray.
     */
    private static JSONArray ConvertFromList(ArrayList list) throws JSONException {
        ArrayList newList = new ArrayList();
        for (int i = 0; i < list.size(); ++i) {
            newList.add(ToJson(list.get(i)));
        }
        return new JSONArray(newList);
    }

    /**
     * JSONObject.NULL is a single sentinel object, so it is compared by identity. Strings, numbers
     * and booleans pass through unchanged.
     */
    private static Object FromJson(Object obj) throws JSONException {
        if (obj == JSONObject.NULL) {
            return null;
        } else if (obj instanceof JSONObject) {
            return ConvertToMap((JSONObject) obj);
        } else if (obj instanceof JSONArray) {
            return ConvertToList((JSONArray) obj);
        } else {
            return obj;
        }
    }

    /**
     * Matches the concrete classes HashMap and ArrayList only. Any other Map or List
     * implementation is returned as is.
     */
    private static Object ToJson(Object obj) throws JSONException {
        if (obj == null) {
            return JSONObject.NULL;
        } else if (obj instanceof HashMap) {
            return ConvertFromMap((HashMap) obj);
        } else if (obj instanceof ArrayList) {
            return ConvertFromList((ArrayList) obj);
        } else {
            return obj;
        }
    }

    /**
     * A null map makes ToJson return JSONObject.NULL. The cast then fails and the method returns
     * null. When pretty is true, each nesting level is indented by four spaces.
     */
    public static String JSONToString(HashMap map, boolean pretty) {
        try {
            JSONObject json = (JSONObject) ToJson(map);
            if (pretty)
                return json.toString(4);
            else
                return json.toString();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    public static String JSONToString(ArrayList list, boolean pretty) {
        try {
            JSONArray json = (JSONArray) ToJson(list);
            if (pretty)
                return json.toString(4);
            else
                return json.toString();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Shared by IsType, GetType and the native callback. Code 0 is kept for null and for any class
     * not listed. UInt32 and UInt64 are matched against Long and BigInteger.
     */
    public static final int JSON_TYPE_JSONObject = 1;
    public static final int JSON_TYPE_JSONArray = 2;
    public static final int JSON_TYPE_String = 3;
    public static final int JSON_TYPE_Boolean = 4;
    public static final int JSON_TYPE_Int32 = 5;
    public static final int JSON_TYPE_UInt32 = 6;
    public static final int JSON_TYPE_UInt64 = 7;
    public static final int JSON_TYPE_Double = 8;
    public static final int JSON_TYPE_HashMap = 9;
    public static final int JSON_TYPE_ArrayList = 10;

    /**
     * An unknown code returns false. Example: Integer 5 passes JSON_TYPE_Int32 but fails
     * JSON_TYPE_UInt32, because Integer and Long are separate classes.
     */
    public static boolean IsType(Object obj, int jsonType) {
        switch (jsonType) {
        case JSON_TYPE_JSONObject:
            return obj != null && obj instanceof JSONObject;
        case JSON_TYPE_JSONArray:
            return obj != null && obj instanceof JSONArray;
        case JSON_TYPE_String:
            return obj != null && obj instanceof String;
        case JSON_TYPE_Boolean:
            return obj != null && obj instanceof Boolean;
        case JSON_TYPE_Int32:
            return obj != null && obj instanceof Integer;
        case JSON_TYPE_UInt32:
            return obj != null && obj instanceof Long;
        case JSON_TYPE_UInt64:
            return obj != null && obj instanceof BigInteger;
        case JSON_TYPE_Double:
            return obj != null && obj instanceof Double;
        case JSON_TYPE_HashMap:
            return obj != null && obj instanceof HashMap;
        case JSON_TYPE_ArrayList:
            return obj != null && obj instanceof ArrayList;
        default:
            return false;
        }
    }

    /**
     * Makes a shallow copy, so nested lists and maps stay shared with the original. A null or
     * empty input gives a new empty list, not null.
     */
    public static ArrayList CopyArray(ArrayList data) {
        ArrayList newData;
        try {
            newData = new ArrayList();
            if (data != null && data.size() > 0) {
                for (int i = 0; i < data.size(); ++i) {
                    newData.add(data.get(i));
                }
            }
            return newData;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Makes a shallow copy in the same way as CopyArray. A null or empty input yields an empty
     * HashMap.
     */
    public static HashMap CopyMap(HashMap data) {
        HashMap newData;
        try {
            newData = new HashMap();
            if (data != null && data.size() > 0) {
                java.util.Iterator it = data.keySet().iterator();
                while (it.hasNext()) {
                    Object key = it.next();
                    Object value = data.get(key);
                    newData.put(key, value);
                }
            }
            return newData;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends each entry to native code as the key's toString(), the GetType code and
     * String.valueOf(value). A null value arrives as type 0 with the text "null". The order is
     * that of the HashMap, and the loop stops early when the callback returns false.
     */
    public static void IterateOverItems(HashMap data, int jsonType) {
        if (data != null && data.size() > 0) {
            java.util.Iterator it = data.keySet().iterator();
            while (it.hasNext()) {
                Object key = it.next();
                Object value = data.get(key);
                if (!OnIterateItem(jsonType, key.toString(), GetType(value), String.valueOf(value)))
                    break;
            }
        }
    }

    /**
     * The checked classes are unrelated, so the order of the checks does not change the result.
     */
    private static int GetType(Object obj) {
        if (obj != null && obj instanceof JSONObject)
            return JSON_TYPE_JSONObject;
        else if (obj != null && obj instanceof JSONArray)
            return JSON_TYPE_JSONArray;
        else if (obj != null && obj instanceof String)
            return JSON_TYPE_String;
        else if (obj != null && obj instanceof Boolean)
            return JSON_TYPE_Boolean;
        else if (obj != null && obj instanceof Integer)
            return JSON_TYPE_Int32;
        else if (obj != null && obj instanceof Long)
            return JSON_TYPE_UInt32;
        else if (obj != null && obj instanceof BigInteger)
            return JSON_TYPE_UInt64;
        else if (obj != null && obj instanceof Double)
            return JSON_TYPE_Double;
        else if (obj != null && obj instanceof HashMap)
            return JSON_TYPE_HashMap;
        else if (obj != null && obj instanceof ArrayList)
            return JSON_TYPE_ArrayList;

        return 0;
    }

    // implemented in native code; returning false stops the iteration
    private static native boolean OnIterateItem(int jsonType, String key, int valueJsonType, String value);
}
