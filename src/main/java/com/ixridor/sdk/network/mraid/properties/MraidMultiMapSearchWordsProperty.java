/*
 * Builds the "msw" entry, a JSON array with one {"key":…,"value":…} object for each key and word
 * pair of a MultiValueMap of search words. createWithSearchWords filters through
 * validateKeyValues, which copies only pairs whose key and word are non-empty and contain no
 * double quote. It returns null if the copy has size 0. toJson iterates each key's collection in
 * turn, so a key with several words produces several objects; toGet is not supported.
 */
package com.ixridor.sdk.network.mraid.properties;

import com.ixridor.sdk.collections.MultiValueMap;
import com.ixridor.sdk.utils.StringUtils;

import java.util.HashMap;

public class MraidMultiMapSearchWordsProperty extends MraidBaseProperty {

  public static final String KEY = "msw";
  public static final String SEPERATOR = ",";
  public static final String[] INVALID_CHARS = {"\""};

  private final MultiValueMap searchWords;

  protected MraidMultiMapSearchWordsProperty(MultiValueMap searchWords) {
    this.searchWords = searchWords;
  }

  public static MraidMultiMapSearchWordsProperty createWithSearchWords(MultiValueMap searchWordsList) {
    if (searchWordsList == null) return null;
    MultiValueMap validSearchWords = validateKeyValues(searchWordsList);
    if (validSearchWords.size() == 0) return null;
    return new MraidMultiMapSearchWordsProperty(validSearchWords);
  }

  static MultiValueMap validateKeyValues(MultiValueMap searchWordsList) {
    // Valid pairs are added to this fresh map, not to the input.
    MultiValueMap searchWords = MultiValueMap.decorate(new HashMap<String, String>());
    if (searchWordsList == null) return MultiValueMap.decorate(new HashMap<String, String>());
    if (searchWordsList.size() == 0) return searchWords;
    for (Object gotKey : searchWordsList.keySet()) {
      // Each key is cast to String, so keys of another type would throw ClassCastException.
      String key = (String) gotKey;

      for (Object item : searchWordsList.getCollection(key)) {
        String value = (String) item;
        // Both checks run for each word, so one bad word is dropped without losing the key's other
        // words, while an invalid key drops every word under it.
        if (isKeyValid(key) && isValueValid(value))
          searchWords.put(key, value);
      }
    }
    return searchWords;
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
    for (Object gotKey : searchWords.keySet()) {
      String key = (String) gotKey;

      // Example: key "q" with words "shoes" and "bags" yields
      // {"key":"q","value":"shoes"},{"key":"q","value":"bags"}, plus a trailing comma that is
      // removed before ] closes the array.
      for (Object item : searchWords.getCollection(key)) {
        String value = (String) item;
        jsonBuilder.append("{");
        jsonBuilder.append("\"key\":").append("\"").append(key).append("\"");
        jsonBuilder.append(SEPERATOR);
        jsonBuilder.append("\"value\":").append("\"").append(value).append("\"");
        jsonBuilder.append("}");
        jsonBuilder.append(SEPERATOR);
      }
    }
    //Delete last SEPERATOR
    if (jsonBuilder.length() > 0)
      jsonBuilder.delete(jsonBuilder.length() - 1, jsonBuilder.length());
    jsonBuilder.append("]");
    return jsonBuilder.toString();
  }
}
