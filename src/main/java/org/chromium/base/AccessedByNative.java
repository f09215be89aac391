package org.chromium.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for fields that are accessed from native methods (and thus would
 * otherwise be marked unused).
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.CLASS)
public @interface AccessedByNative
{
    /**
     * Optional text tag. With CLASS retention it stays in class files but cannot be read by
     * reflection at runtime.
     */
    String value() default "";
}
