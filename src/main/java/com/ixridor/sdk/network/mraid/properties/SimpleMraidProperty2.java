/*
 * Holds one key and value and renders it either as a query pair key=value through toGet or as a
 * JSON member through toJson. The factories reject an empty key, and an empty string value, with
 * IllegalArgumentException. Int and float values are stored as their String.valueOf text and
 * flagged so toJson leaves them unquoted.
 */
package com.ixridor.sdk.network.mraid.properties;

import com.ixridor.sdk.utils.StringUtils;

public class SimpleMraidProperty2 extends MraidBaseProperty {

  final String key;
  final String value;
  /**
   * True for float values as well as ints; it only controls whether toJson quotes the value.
   */
  final boolean isInteger;
  final boolean useQuotesOnKey;

  SimpleMraidProperty2(String key, String value, boolean isInteger, boolean useQuotesOnKey) {
    this.key = key;
    this.value = value;
    this.isInteger = isInteger;
    this.useQuotesOnKey = useQuotesOnKey;
  }

  public static SimpleMraidProperty2 createWithKeyAndValue(String key, String value) {
    return createWithKeyAndValue(key, value, false);
  }
  public static SimpleMraidProperty2 createWithKeyAndValue(String key, String value, boolean useQuotesOnKey) {
    if (StringUtils.isEmpty(key)) throw new IllegalArgumentException("Key is null.");
    if (StringUtils.isEmpty(value)) throw new IllegalArgumentException("Value is null.");
    return new SimpleMraidProperty2(key, value, false, useQuotesOnKey);
  }

  public static SimpleMraidProperty2 createWithKeyAndValue(String key, int value) {
    return createWithKeyAndValue(key, value, false);
  }
  public static SimpleMraidProperty2 createWithKeyAndValue(String key, int value, boolean useQuotesOnKey) {
    if (StringUtils.isEmpty(key)) throw new IllegalArgumentException("Key is null.");
    return new SimpleMraidProperty2(key, String.valueOf(value), true, useQuotesOnKey);
  }

  public static SimpleMraidProperty2 createWithKeyAndValue(String key, float value) {
    return createWithKeyAndValue(key, value, false);
  }
  public static SimpleMraidProperty2 createWithKeyAndValue(String key, float value, boolean useQuotesOnKey) {
    if (StringUtils.isEmpty(key)) throw new IllegalArgumentException("Key is null.");
    // For example, 1.5f is stored as "1.5" and 320f as "320.0".
    return new SimpleMraidProperty2(key, String.valueOf(value), true, useQuotesOnKey);
  }

  @Override
  public String toGet() {
    return key + "=" + value;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public String toJson() {
    // Examples: key "w" with int 320 and no key quotes gives w:320; key "k" with string "x" and a
    // quoted key gives "k":"x".
    String json = (useQuotesOnKey ? "\"" : "") + key;
    json +=  (useQuotesOnKey ? "\"" : "");
    json +=  ":";
    json +=  (isInteger ? "" : "\"");
    json +=  value;
    json +=  (isInteger ? "" : "\"");
    return json;
  }
}
