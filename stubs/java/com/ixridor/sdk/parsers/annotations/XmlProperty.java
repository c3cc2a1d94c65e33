// Stand-in for the ad SDK (com.ixridor.sdk, not available here): marks a field bound to an XML tag, attribute or text.
package com.ixridor.sdk.parsers.annotations;

import com.ixridor.sdk.parsers.enums.ObjType;
import com.ixridor.sdk.parsers.enums.TagType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface XmlProperty {
    Class<?> classType();

    ObjType objType() default ObjType.SINGLE;

    String tagName();

    TagType tagType();
}
