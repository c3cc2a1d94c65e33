// Stand-in for the ad SDK (com.ixridor.sdk, not available here): sets a parsed value on the field annotated with its tag name.
package com.ixridor.sdk.parsers.vast;

import com.ixridor.sdk.parsers.annotations.XmlProperty;
import com.ixridor.sdk.parsers.enums.ObjType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class XmlBinder {
    /** ARRAY fields get data appended (the list is made if missing); others are set, as text if classType is String. */
    @SuppressWarnings("unchecked")
    public static void bind(Object target, String key, Object data) {
        for (Field field : target.getClass().getDeclaredFields()) {
            XmlProperty property = field.getAnnotation(XmlProperty.class);
            if (property == null || !property.tagName().equals(key)) continue;
            field.setAccessible(true);
            try {
                if (property.objType() == ObjType.ARRAY) {
                    List<Object> list = (List<Object>) field.get(target);
                    if (list == null) {
                        list = new ArrayList<Object>();
                        field.set(target, list);
                    }
                    list.add(data);
                } else {
                    field.set(target, property.classType() == String.class && data != null ? data.toString() : data);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return;
        }
    }
}
