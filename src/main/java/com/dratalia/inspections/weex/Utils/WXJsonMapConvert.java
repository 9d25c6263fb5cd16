/*
 * Turns an org.json tree into plain Java collections by recursion: objects become HashMaps, arrays
 * become ArrayLists, JSONObject.NULL becomes null, and every other value is kept as it is.
 */
package com.dratalia.inspections.weex.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class WXJsonMapConvert {

    /** The object as a HashMap; nested objects become HashMaps and arrays ArrayLists. */
    public static HashMap<String, Object> JsonObject2HashMap(JSONObject jsonObject) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, convert(jsonObject.get(key)));
        }
        return map;
    }

    private static Object convert(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return JsonObject2HashMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.get(i)));
            }
            return list;
        }
        // For example {"a":[1,{"b":null}]} gives {a=[1, {b=null}]}; an empty object gives an empty
        // map, and key order is not kept.
        return value == JSONObject.NULL ? null : value;
    }
}
