/*
 * Builds the "keyvalues" entry as a JSON array of {"key":…,"value":…} objects from a string map.
 * createWithKeyValues filters the input through validateKeyValues, dropping any pair whose key or
 * value is empty or contains a double quote. It returns null if nothing survives, so an instance
 * built through it holds at least one pair. toJson writes the pairs in the filtered map's order;
 * toGet is not supported.
 */
package com.ixridor.sdk.network.mraid.properties;

import com.ixridor.sdk.utils.StringUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class MraidKeyValuesProperty extends MraidBaseProperty {

  public static final String KEY = "keyvalues";
  public static final String SEPERATOR = ",";
  public static final String[] INVALID_CHARS = {"\""};

  private final HashMap<String, String> keyValues;

  protected MraidKeyValuesProperty(HashMap<String, String> keyValues) {
    this.keyValues = keyValues;
  }

  public static MraidKeyValuesProperty createWithKeyValues(HashMap<String, String> keyValuesList) {
    if (keyValuesList == null) return null;
    HashMap<String, String> validKeyValues = validateKeyValues(keyValuesList);
    if (validKeyValues.size() == 0) return null;
    return new MraidKeyValuesProperty(validKeyValues);
  }

  static HashMap<String, String> validateKeyValues(HashMap<String, String> keyValuesList) {
    // A LinkedHashMap keeps the surviving pairs in the order the input map yields them.
    HashMap<String, String> validKeyValues = new LinkedHashMap<>();
    if (keyValuesList == null) return validKeyValues;
    if (keyValuesList.size() == 0) return validKeyValues;
    for (String key : keyValuesList.keySet()) {
      if (isKeyValid(key) && isValueValid(keyValuesList.get(key)))
        validKeyValues.put(key, keyValuesList.get(key));
    }
    return validKeyValues;
  }

  static boolean isValueValid(String value) {
    // Empty values are rejected, and so are values with a double quote, since toJson writes the
    // text between quotes without escaping.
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
    // Example: {"a":"1","b":"x\"y"} validates to just a, and the loop leaves
    // "keyvalues":[{"key":"a","value":"1"}, whose trailing comma is removed before ] closes the
    // array.
    for (String key : keyValues.keySet()) {
      jsonBuilder.append("{");
      jsonBuilder.append("\"key\":").append("\"").append(key).append("\"");
      jsonBuilder.append(SEPERATOR);
      jsonBuilder.append("\"value\":").append("\"").append(keyValues.get(key)).append("\"");
      jsonBuilder.append("}");
      jsonBuilder.append(SEPERATOR);
    }
    //Delete last seperator
    if (jsonBuilder.length() > 0)
      jsonBuilder.delete(jsonBuilder.length() - 1, jsonBuilder.length());
    jsonBuilder.append("]");
    return jsonBuilder.toString();
  }
}
