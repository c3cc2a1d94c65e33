/*
 * Serializes a named group of child properties as one key followed by whatever
 * RequestPropertyBuilder2 builds from the child map. Children sit in a LinkedHashMap, so the
 * builder receives them in insertion order. toJson returns null when the map is empty, and toGet
 * is not supported.
 */
package com.ixridor.sdk.network.mraid.properties;

import com.ixridor.sdk.network.builders.RequestPropertyBuilder2;

import java.util.LinkedHashMap;

/***
 * This class does not generate proper JSON, was done for the sake of generating a combined MRAID properties, e.g. "temp":{"a":1,"b":2}
 */
public class CombinedMraidProperty extends MraidBaseProperty {

  final String key;
  LinkedHashMap<String, MraidBaseProperty> properties;
  protected boolean useQuotesByDefault = false;
  /**
   * Passed to every child created by addProperty; while false, child keys are written without
   * quotes.
   */
  protected boolean useQuotesByDefaultOnChildren = false;

  protected CombinedMraidProperty(String key, LinkedHashMap<String, MraidBaseProperty> properties, boolean useQuotesByDefault) {
    this.key = key;
    this.properties = properties;
    this.useQuotesByDefault = useQuotesByDefault;
    // A null map is replaced by an empty one so addProperty and toJson can use the field without
    // null checks.
    if (properties == null) this.properties = new LinkedHashMap<>();
  }

  protected CombinedMraidProperty(String key, LinkedHashMap<String, MraidBaseProperty> properties){
    this(key, properties, false);
  }

  public static CombinedMraidProperty create(String key, LinkedHashMap<String, MraidBaseProperty> properties) {
    return new CombinedMraidProperty(key, properties, false);
  }

  public static CombinedMraidProperty create(String key, boolean shouldUseQuotes, LinkedHashMap<String, MraidBaseProperty> properties) {
    return new CombinedMraidProperty(key, properties, shouldUseQuotes);
  }

  protected void addProperty(String key, String value) {
    try {
      // The factory throws IllegalArgumentException for an empty key or string value; catching it
      // means that entry is simply not added. A repeated key replaces the earlier child.
      properties.put(key, SimpleMraidProperty2.createWithKeyAndValue(key, value, this.useQuotesByDefaultOnChildren));
    } catch (Exception ex) {
    }
  }

  protected void addProperty(String key, float value) {
    try {
      properties.put(key, SimpleMraidProperty2.createWithKeyAndValue(key, value, this.useQuotesByDefaultOnChildren));
    } catch (Exception ex) {
    }
  }

  protected void addProperty(String key, int value) {
    try {
      properties.put(key, SimpleMraidProperty2.createWithKeyAndValue(key, value, this.useQuotesByDefaultOnChildren));
    } catch (Exception ex) {
    }
  }

  @Override
  public String toGet() {
    throw new IllegalStateException("Function not implemented");
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public String toJson() {
    //If we don't have any properties there is no need to include them
    if (properties.size() == 0) return null;

    // With key "temp" and useQuotesByDefault true the prefix is "temp": before the children are
    // appended; with it false the prefix is temp:.
    String value = (this.useQuotesByDefault ? "\"" : "") + key;
    value += (this.useQuotesByDefault ? "\"" : "");
    value += ":";
    value += RequestPropertyBuilder2.init(properties).build();
    return value;
  }
}
