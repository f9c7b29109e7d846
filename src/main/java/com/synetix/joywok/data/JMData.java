package com.synetix.joywok.data;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.synetix.joywok.helper.GsonHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * Base of the data classes the server sends. Serializable so that they can go into Intents.
 */
public class JMData implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String TAG = "JMData";
    private static final String DATA_PACKAGE = JMData.class.getPackage().getName();

    /**
     * Subclasses check their fields here; false drops the item when parsed. The base accepts all.
     */
    public boolean validateMember() {
        return true;
    }

    /**
     * The server sends times in seconds. A value that still looks like seconds (before the year
     * 5000 in seconds, i.e. below 1e11) is turned into milliseconds; a value already in
     * milliseconds is returned as it is, so storing the result and calling again is safe.
     */
    public long getTimeMilliSeconds(long t) {
        if ( t > 0 && t < 100000000000L ) {
            return t * 1000L;
        }
        return t;
    }

    /**
     * Parses a server answer. Each top-level key "JMX" whose value is an object becomes an
     * instance of data.JMX; a key "JMXs" whose value is an array becomes an ArrayList of data.JMX.
     * Items whose validateMember() fails are dropped. Scalars become Strings, and objects or arrays
     * with no data class are kept as their JSON text. Never returns null.
     *
     * @param cacheUrl where the text came from (only named in the log on a parse failure)
     */
    public static Hashtable<String, Object> parseJsonObject(String json, String cacheUrl) {
        Hashtable<String, Object> table = new Hashtable<String, Object>();
        if ( json == null ) {
            return table;
        }
        JsonObject root;
        try {
            JsonElement e = new JsonParser().parse(json);
            if ( e == null || !e.isJsonObject() ) {
                return table;
            }
            root = e.getAsJsonObject();
        } catch (Exception e) {
            Log.w(TAG, "parseJsonObject: not a json object from " + cacheUrl, e);
            return table;
        }
        Gson gson = GsonHelper.gsonInstance();
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            if ( value == null || value.isJsonNull() ) {
                continue;
            }
            if ( value.isJsonPrimitive() ) {
                table.put(key, value.getAsString());
                continue;
            }
            Object parsed = null;
            try {
                if ( value.isJsonObject() ) {
                    Class<? extends JMData> cls = dataClass(key);
                    if ( cls != null ) {
                        JMData item = gson.fromJson(value, cls);
                        if ( item != null && item.validateMember() ) {
                            parsed = item;
                        } else {
                            Log.v(TAG, "parseJsonObject: invalid " + key);
                            continue;
                        }
                    }
                } else if ( value.isJsonArray() && key.endsWith("s") ) {
                    Class<? extends JMData> cls = dataClass(key.substring(0, key.length() - 1));
                    if ( cls != null ) {
                        ArrayList<JMData> list = new ArrayList<JMData>();
                        JsonArray array = value.getAsJsonArray();
                        for (JsonElement itemJson : array) {
                            if ( itemJson == null || itemJson.isJsonNull() ) {
                                continue;
                            }
                            try {
                                JMData item = gson.fromJson(itemJson, cls);
                                if ( item != null && item.validateMember() ) {
                                    list.add(item);
                                }
                            } catch (RuntimeException ex) {
                                Log.v(TAG, "parseJsonObject: skipped an item of " + key + ": " + ex);
                            }
                        }
                        parsed = list;
                    }
                }
            } catch (RuntimeException ex) {
                Log.w(TAG, "parseJsonObject: cannot read " + key + " from " + cacheUrl + ": " + ex);
                parsed = null;
            }
            table.put(key, parsed != null ? parsed : value.toString());
        }
        return table;
    }

    /**
     * The data class named by a key ("JMUser" -> data.JMUser), or null if there is none.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends JMData> dataClass(String name) {
        if ( name == null || !name.startsWith("JM") ) {
            return null;
        }
        try {
            Class<?> cls = Class.forName(DATA_PACKAGE + "." + name);
            if ( JMData.class.isAssignableFrom(cls) ) {
                return (Class<? extends JMData>) cls;
            }
        } catch (ClassNotFoundException e) {
            // no data class for this key
        }
        return null;
    }
}
