/*
 * Builds the "keywords" entry as a JSON array of quoted strings. createWithKeywords keeps only the
 * keywords that pass isValid and returns null when none do, so a built instance has at least one.
 * toJson writes them in list order, and toGet is not supported.
 */
package com.ixridor.sdk.network.mraid.properties;

import com.ixridor.sdk.utils.StringUtils;

import java.util.ArrayList;

public class MraidKeywordsProperty extends MraidBaseProperty {

  public static final String KEY = "keywords";
  public static final String SEPERATOR = ",";
  public static final String[] INVALID_CHARS = {"\""};

  private final ArrayList<String> keywords;

  private MraidKeywordsProperty(ArrayList<String> keywords) {
    this.keywords = keywords;
  }

  public static MraidKeywordsProperty createWithKeywords(ArrayList<String> keywords) {
    if (keywords == null) return null;
    ArrayList<String> validKeywords = validateKeywords(keywords);
    if (validKeywords.size() == 0) return null;
    return new MraidKeywordsProperty(validKeywords);
  }

  static ArrayList<String> validateKeywords(ArrayList<String> keywords) {
    // Valid keywords go into a new list, leaving the caller's list unchanged.
    ArrayList<String> validKeywords = new ArrayList<>();
    if (keywords == null) return validKeywords;
    for (String keyword : keywords) {
      if (isValid(keyword)) validKeywords.add(keyword);
    }
    return validKeywords;
  }

  static boolean isValid(String keyword) {
    if (StringUtils.isEmpty(keyword)) return false;
    // A comma is rejected as well as a double quote; duplicate keywords are kept.
    if (keyword.contains(SEPERATOR)) return false;

    for (String invalidChar : INVALID_CHARS) {
      if (keyword.contains(invalidChar)) {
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
    // Example: ["sport","a,b",""] validates to ["sport"], and the loop gives "keywords":["sport",
    // whose trailing comma is removed before ] is appended.
    for (String keyword : keywords) {
      jsonBuilder.append("\"").append(keyword).append("\"");
      jsonBuilder.append(SEPERATOR);
    }
    //Delete last seperator
    if (jsonBuilder.length() > 0)
      jsonBuilder.delete(jsonBuilder.length() - 1, jsonBuilder.length());
    jsonBuilder.append("]");
    return jsonBuilder.toString();
  }
}
