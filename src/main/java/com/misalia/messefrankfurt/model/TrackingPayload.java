/*
 * Turns a JSON string into tracking data and copies its action name and coded parameters onto a
 * Webtrekk TrackingParameter. Callers parse first, then call writeTo. The page name and group list
 * is exposed separately and tested with hasPageName.
 */
package com.misalia.messefrankfurt.model;

import android.text.TextUtils;

import com.misalia.messefrankfurt.utils.GsonUtils;
import com.webtrekk.webtrekksdk.TrackingParameter;

import java.util.List;

public class TrackingPayload {

    String actionName;

    List<String> pageNameAndGroup;

    List<Item> parameters;

    /**
     * Only a String argument is parsed; any other object, null included, yields null. Gson fills
     * the fields by name, so the JSON keys must match the field names.
     */
    public static TrackingPayload parse(Object obj) {
        if (obj instanceof String) {
            String dataString = (String) obj;
            return GsonUtils.getInstance().fromJson(dataString, TrackingPayload.class);
        }
        return null;
    }

    public void writeTo(TrackingParameter parameter) {
        if (!TextUtils.isEmpty(actionName)) {
            parameter.add(TrackingParameter.Parameter.ACTION_NAME, actionName);
        }
        // Items whose code matches no Parameter constant are dropped. The index goes through
        // String.valueOf(Object), so a null index becomes the text "null".
        if (parameters != null) {
            for (Item item : parameters) {
                TrackingParameter.Parameter parameterKey = getParameterByValue(item.code);
                if (parameterKey != null) {
                    parameter.add(parameterKey, String.valueOf(item.index), item.value);
                }
            }
        }
    }

    /**
     * Linear search over every enum constant, comparing the code with each constant's toString; a
     * null or unknown code returns null.
     */
    private static TrackingParameter.Parameter getParameterByValue(String paramCode) {
        TrackingParameter.Parameter[] values = TrackingParameter.Parameter.values();
        for (TrackingParameter.Parameter parameter : values) {
            if (paramCode != null && paramCode.equals(parameter.toString())) {
                return parameter;
            }
        }
        return null;
    }

    public List<String> getPageNameAndGroup() {
        return pageNameAndGroup;
    }

    public boolean hasPageName() {
        return pageNameAndGroup != null && pageNameAndGroup.size() > 0;
    }

    class Item {
        Integer index;
        String value;
        String code;
        Integer codeIndex;
    }
}
