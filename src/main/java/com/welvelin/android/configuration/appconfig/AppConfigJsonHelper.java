/*
 * Converts the text of a config response into a map with up to two sections, keyed "system" and
 * "app", whose contents are rebuilt recursively as HashMaps for JSON objects and Lists for JSON
 * arrays, with leaf values kept as Java booleans, numbers and strings. The public parse method
 * drives two private recursive storeItemInMap overloads, which call the primitive extractors and
 * put every entry through tryAddValueToMap. Any JSONException anywhere in the tree makes the whole
 * parse return null, so callers get either a full map or nothing.
 */
package com.welvelin.android.configuration.appconfig;

import com.welvelin.android.utility.logger.Logger;
import com.welvelin.android.utility.logger.Logger.LogType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to parse JSON AppConfig response into {@link Map}.
 */
class AppConfigJsonHelper {

  /**
   * JSON app key.
   */
  private static final String JSON_KEY_APP = "app";

  /**
   * JSON system key.
   */
  private static final String JSON_KEY_SYSTEM = "system";

  /**
   * The singleton instance of the class.
   */
  private static AppConfigJsonHelper jsonHelper;

  /**
   * Gets the singleton instance of the class
   *
   * @return the {@link AppConfigJsonHelper}.
   */
  static AppConfigJsonHelper getInstance() {
    // Created on first use and reused by every later call.
    if (jsonHelper == null) {
      jsonHelper = new AppConfigJsonHelper();
    }
    return jsonHelper;
  }

  /**
   * Parse the provided json string.
   *
   * @param jsonString the json string to be parsed.
   * @return the {@link Map} of the parsed json, or null when it doesn't parse
   */
  Map<String, Map<String, Object>> parseJson(final String jsonString) {
    // Only sections present in the input become keys, so "{}" yields an empty map rather than
    // null, and {"app":{}} yields just an "app" key mapped to an empty map.
    final Map<String, Map<String, Object>> result = new HashMap<String, Map<String, Object>>();
    final Map<String, Object> appParameters = new HashMap<String, Object>();
    final Map<String, Object> systemParameters = new HashMap<String, Object>();

    try {
      // Text that is not a JSON object throws here and ends in the null return below.
      final JSONObject jsonObject = new JSONObject(jsonString);

      // A section key whose value is not an object makes getJSONObject throw, and the whole
      // response is rejected.
      if (jsonObject.has(JSON_KEY_SYSTEM)) {
        final JSONObject system = jsonObject.getJSONObject(JSON_KEY_SYSTEM);

        if (system != null) {
          storeItemInMap(systemParameters, system);
          result.put(JSON_KEY_SYSTEM, systemParameters);
        }
      }

      if (jsonObject.has(JSON_KEY_APP)) {
        final JSONObject app = jsonObject.getJSONObject(JSON_KEY_APP);

        if (app != null) {
          storeItemInMap(appParameters, app);
          result.put(JSON_KEY_APP, appParameters);
        }
      }

    } catch (final JSONException e) {
      Logger.log(LogType.ERROR, "Failed to parse AppConfig response.", e);
      return null;
    }

    return result;
  }

  private void storeItemInMap(final Map<String, Object> map, final JSONObject item) throws JSONException {
    // Keys within one JSONObject are unique, so each key is visited once per object.
    final Iterator<String> keys = item.keys();

    while (keys.hasNext()) {
      final String key = keys.next();
      Object value = item.get(key);
      // Booleans, numbers and strings replace the raw value; nested objects, arrays and JSON null
      // keep the value from get and are handled by the overload below.
      final Object primitiveValue = getPrimitiveValueFromJsonObjectForKey(item, key);

      if (primitiveValue != null) {
        value = primitiveValue;
      }
      storeItemInMap(map, key, value);
    }
  }

  /**
   * Dispatches on the value type, for example {"a":[1,{"b":true}]} stores "a" as a list holding 1
   * and a map {b=true}.
   */
  private void storeItemInMap(final Map<String, Object> map, final String key, final Object value) throws JSONException {
    if (value instanceof JSONObject) {
      final JSONObject subItem = (JSONObject) value;
      final Map<String, Object> itemMap = new HashMap<String, Object>();
      storeItemInMap(itemMap, subItem);
      tryAddValueToMap(map, key, itemMap);
    } else if (value instanceof JSONArray) {
      final JSONArray array = (JSONArray) value;
      final List<Object> arrayObjects = new ArrayList<Object>();

      for (int i = 0; i < array.length(); ++i) {
        final Object arrayObject = array.get(i);

        if (arrayObject instanceof JSONObject) {
          final Map<String, Object> itemMap = new HashMap<String, Object>();
          storeItemInMap(itemMap, (JSONObject) arrayObject);
          arrayObjects.add(itemMap);
        } else if (arrayObject instanceof JSONArray) {
          // An array nested directly in an array is wrapped in a one-entry map keyed by its index,
          // so [[5,6]] becomes a list holding {"0": [5,6]}.
          final Map<String, Object> arrayMap = new HashMap<String, Object>();
          storeItemInMap(arrayMap, Integer.toString(i), arrayObject);
          arrayObjects.add(arrayMap);
        } else {
          // Elements of any other type, such as JSON null, are added as null entries.
          arrayObjects.add(getPrimitiveValueFromJsonArrayForIndex(array, i));
        }
      }
      tryAddValueToMap(map, key, arrayObjects);
    } else {
      tryAddValueToMap(map, key, value);
    }
  }

  /**
   * The typed getter is only called after the runtime type matches, so it returns the same value
   * without conversion.
   */
  private Object getPrimitiveValueFromJsonObjectForKey(final JSONObject item, final String key) throws JSONException {
    final Object value = item.get(key);

    if (value instanceof Boolean) {
      return item.getBoolean(key);
    } else if (value instanceof Integer) {
      return item.getInt(key);
    } else if (value instanceof Long) {
      return item.getLong(key);
    } else if (value instanceof Double) {
      return item.getDouble(key);
    } else if (value instanceof String) {
      return item.getString(key);
    }

    return null;
  }

  private Object getPrimitiveValueFromJsonArrayForIndex(final JSONArray item, final int index) throws JSONException {
    final Object value = item.get(index);

    if (value instanceof Boolean) {
      return item.getBoolean(index);
    } else if (value instanceof Integer) {
      return item.getInt(index);
    } else if (value instanceof Long) {
      return item.getLong(index);
    } else if (value instanceof Double) {
      return item.getDouble(index);
    } else if (value instanceof String) {
      return item.getString(index);
    }

    return null;
  }

  /**
   * When the key already maps to a List, the value is appended to that list; in every other case,
   * including a missing key, the value is put under the key, replacing any non-list value.
   */
  private <T> void tryAddValueToMap(final Map<String, Object> itemMap, final String key, final T value) {
    if (itemMap.containsKey(key)) {
      final Object o = itemMap.get(key);

      if (o instanceof List) {
        final List<T> list = (List<T>) o;
        list.add(value);
        itemMap.put(key, list);
        return;
      }
    }
    itemMap.put(key, value);
  }
}
