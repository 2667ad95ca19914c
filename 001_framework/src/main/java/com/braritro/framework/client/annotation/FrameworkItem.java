package com.braritro.framework.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Define <b>Framework Item</b>. <br>a new feature or new module created with framework. <br>the modules with this annotation is special ones who have suitable annotation to become completely usable.
 *
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface FrameworkItem {
    /**
     * The alias name of the feature, module or.... required for display purposes.
     *
     * @return alias name of a feature.
     */
    String name() default "";

    /**
     * the class used for localization information.
     *
     * @return class to be converted.
     */
    Class localizationClass() default Object.class;

    /**
     * a description for module
     *
     * @return description
     */
    String description() default "";

    /**
     * module version.
     *
     * @return version of feature.
     */
    String version() default "0.1";

    /**
     * whether if module is available to use.
     *
     * @return boolean result if module is enabled to use.
     */
    boolean enabled() default true;
}
