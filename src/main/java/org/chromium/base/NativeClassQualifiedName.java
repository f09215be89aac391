package org.chromium.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation provides the actual qualified class name of the native class scheduled to have
 * native methods generated in a corresponding API wrapper class.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface NativeClassQualifiedName {
    /**
     * The native class name given as a string. It is not checked at compile time, so it must
     * exactly match the native class.
     */
    String value();
}
