// Stand-in for the ad SDK (com.ixridor.sdk, not available here): marks a class bound to an XML element.
package com.ixridor.sdk.parsers.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface XmlClass {
    String tagName();
}
