package org.chromium.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the native namespace used for the JNI bindings of the annotated class.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface JNINamespace {
    /**
     * Required namespace name. RUNTIME retention keeps it readable through reflection, unlike the
     * method annotations.
     */
    String value();
}
