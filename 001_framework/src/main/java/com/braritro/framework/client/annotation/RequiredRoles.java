package com.braritro.framework.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * the class represents necessary roles for operations.
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface RequiredRoles {
    /**
     * required roles as keys.
     *
     * @return required roles list
     */
    String[] value();
}
