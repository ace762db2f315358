/*
 * Turns whatever the bridge passed as request data into a Params object. A Map becomes a
 * JSONObject, null becomes an empty object, and anything else is parsed from its toString().
 * Params replaces JSONObject's throwing getters with the opt variants, so a missing key gives
 * null, 0 or false instead of an exception, and it adds overloads that take a default.
 */
package com.torrovia.core;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 页面请求：params 读取页面传来的参数，不存在的键得到 null、0、false 或默认值
 */
public class WRequest {

    public Params params;

    public WRequest(Object data) {
        try {
            if (data instanceof Map) {
                data = new JSONObject((Map) data);
            }
            // Data that is not a JSON object, such as a plain string or an array, fails to parse
            // and leaves params empty.
            params = new Params(data == null ? "{}" : data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            params = new Params();
        }
    }

    public static class Params extends JSONObject {

        Params() {
        }

        Params(String json) throws JSONException {
            super(json);
        }

        @Override
        public Object get(String key) {
            return opt(key);
        }

        @Override
        public String getString(String key) {
            // has() separates a missing key from a present one; without it, optString would return
            // an empty string for a missing key.
            return has(key) ? optString(key) : null;
        }

        public String getString(String key, String defaultValue) {
            return has(key) ? optString(key) : defaultValue;
        }

        @Override
        public int getInt(String key) {
            // optInt also converts numeric strings, and a value it cannot convert gives 0.
            return optInt(key);
        }

        public int getInt(String key, int defaultValue) {
            return optInt(key, defaultValue);
        }

        @Override
        public boolean getBoolean(String key) {
            return optBoolean(key);
        }

        public boolean getBoolean(String key, boolean defaultValue) {
            return optBoolean(key, defaultValue);
        }

        @Override
        public JSONObject getJSONObject(String key) {
            return optJSONObject(key);
        }

        @Override
        public JSONArray getJSONArray(String key) {
            return optJSONArray(key);
        }

        /**
         * Returns this object itself, not a copy.
         */
        public JSONObject getData() {
            return this;
        }
    }
}
