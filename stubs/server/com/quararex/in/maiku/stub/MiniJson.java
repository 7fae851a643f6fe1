// Stand-in for the unreachable notes server: the JSON it reads and writes, through org.json (it
// runs inside Robolectric's android-all). Objects become LinkedHashMaps, arrays ArrayLists.
package com.quararex.in.maiku.stub;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class MiniJson {

    static Object parse(String text) {
        try {
            JSONTokener tokener = new JSONTokener(text);
            Object value = tokener.nextValue();
            if (tokener.nextClean() != 0) {
                throw new IllegalArgumentException("trailing text");
            }
            return unwrap(value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Object unwrap(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext();) {
                String key = keys.next();
                map.put(key, unwrap(((JSONObject) value).get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(unwrap(((JSONArray) value).get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /** Writes maps, lists, strings, numbers, booleans and null; map keys starting with "_" stay private. */
    static String write(Object value) {
        return String.valueOf(wrap(value));
    }

    private static Object wrap(Object value) {
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                String key = (String) e.getKey();
                if (!key.startsWith("_")) {
                    try {
                        object.put(key, e.getValue() == null ? JSONObject.NULL : wrap(e.getValue()));
                    } catch (JSONException ex) {
                        throw new IllegalArgumentException(ex);
                    }
                }
            }
            return object;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object o : (List<?>) value) {
                array.put(wrap(o));
            }
            return array;
        }
        return value == null ? JSONObject.NULL : value;
    }
}
