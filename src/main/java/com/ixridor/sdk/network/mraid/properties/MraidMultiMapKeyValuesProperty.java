/*
 * Builds the "keyvalues" entry from a MultiValueMap, where one key can carry several values,
 * writing one {"key":…,"value":…} object per key and value pair. createWithKeyValues uses
 * validateKeyValues to copy every pair whose key and value are non-empty and free of double quotes
 * into a new map. It returns null when the copy has size 0. toJson walks each key and then each
 * value in its collection, so a key with two values yields two objects. toGet is not supported.
 */
package com.ixridor.sdk.network.mraid.properties;

import com.ixridor.sdk.collections.MultiValueMap;
import com.ixridor.sdk.utils.StringUtils;

import java.util.HashMap;

public class MraidMultiMapKeyValuesProperty extends MraidBaseProperty {

  public static final String KEY = "keyvalues";
  public static final String SEPERATOR = ",";
  public static final String[] INVALID_CHARS = {"\""};

  private final MultiValueMap keyValues;

  protected MraidMultiMapKeyValuesProperty(MultiValueMap keyValues) {
    this.keyValues = keyValues;
  }

  public static MraidMultiMapKeyValuesProperty createWithKeyValues(MultiValueMap keyValuesList) {
    if (keyValuesList == null) return null;
    MultiValueMap validKeyValues = validateKeyValues(keyValuesList);
    if (validKeyValues.size() == 0) return null;
    return new MraidMultiMapKeyValuesProperty(validKeyValues);
  }

  static MultiValueMap validateKeyValues(MultiValueMap keyValuesList) {
    MultiValueMap validKeyValues = MultiValueMap.decorate(new HashMap<String, String>());
    if (keyValuesList == null) return MultiValueMap.decorate(new HashMap<String, String>());
    if (keyValuesList.size() == 0) return validKeyValues;
    for (Object gotKey : keyValuesList.keySet()) {
      // Keys and values are cast to String, so any other type in the map makes this throw
      // ClassCastException.
      String key = (String) gotKey;

      for (Object item : keyValuesList.getCollection(key)) {
        String value = (String) item;
        // The key is checked again for each value, so a key that fails isKeyValid loses all its
        // values.
        if (isKeyValid(key) && isValueValid(value))
          validKeyValues.put(key, value);
      }
    }
    return validKeyValues;
  }

  static boolean isValueValid(String value) {
    if (StringUtils.isEmpty(value)) return false;

    for (String invalidChar : INVALID_CHARS) {
      if (value.contains(invalidChar)) {
        return false;
      }
    }
    return true;
  }

  static boolean isKeyValid(String value) {
    if (StringUtils.isEmpty(value)) return false;

    for (String invalidChar : INVALID_CHARS) {
      if (value.contains(invalidChar)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public String toGet() {
    throw new IllegalStateException("Function not implemented");
  }

  @Override
  public String getKey() {
    return KEY;
  }

  @Override
  public String toJson() {
    StringBuilder jsonBuilder = new StringBuilder();

    jsonBuilder.append("\"").append(getKey()).append("\"");
    jsonBuilder.append(":");
    jsonBuilder.append("[");
    for (Object gotKey : keyValues.keySet()) {
      String key = (String) gotKey;

      // Example: key "c" with values "red" and "blue" gives
      // {"key":"c","value":"red"},{"key":"c","value":"blue"}, followed by a comma that the
      // deletion below removes before ] is added.
      for (Object item : keyValues.getCollection(key)) {
        String value = (String) item;
        jsonBuilder.append("{");
        jsonBuilder.append("\"key\":").append("\"").append(key).append("\"");
        jsonBuilder.append(SEPERATOR);
        jsonBuilder.append("\"value\":").append("\"").append(value).append("\"");
        jsonBuilder.append("}");
        jsonBuilder.append(SEPERATOR);
      }
    }
    //Delete last seperator
    if (jsonBuilder.length() > 0)
      jsonBuilder.delete(jsonBuilder.length() - 1, jsonBuilder.length());
    jsonBuilder.append("]");
    return jsonBuilder.toString();
  }
}
