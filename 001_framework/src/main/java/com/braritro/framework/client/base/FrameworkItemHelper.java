/*
 * Reads a class's FrameworkItem annotation and falls back to fixed defaults when it is absent:
 * empty name and description, version "0.1", and enabled true. getItemName can also pass the
 * annotated name through the annotation's localization class.
 */
package com.braritro.framework.client.base;

import com.braritro.framework.client.annotation.FrameworkItem;

import java.lang.reflect.Method;

public class FrameworkItemHelper {
    public static String getItemName(Class<? extends Object> c) {
        FrameworkItem fwItemAnnotation = c.getAnnotation(FrameworkItem.class);
        String name = "";
        if (fwItemAnnotation != null) {
            name = fwItemAnnotation.name();
            if (fwItemAnnotation.localizationClass() != Object.class) {
                try {
                    Class<?> localeClass = fwItemAnnotation.localizationClass();
                    // Looks up a public getString(String) on the localization class; invoke gets
                    // the class as target, which is ignored when that method is static. Any
                    // failure, including a missing method, leaves the annotated name in place.
                    Method getStringMethod = localeClass.getMethod("getString", String.class);
                    name = (String)getStringMethod.invoke(localeClass, name);
                } catch (Exception ex) {
                    //ignoring, just keep the previous name value.
                }
            }
        }
        return name;
    }

    public static String getItemDescription(Class<? extends Object> c) {
        FrameworkItem fwItemAnnotation = c.getAnnotation(FrameworkItem.class);
        if (fwItemAnnotation != null) {
            return fwItemAnnotation.description();
        } else {
            return "";
        }
    }

    public static String getItemVersion(Class<? extends Object> c) {
        FrameworkItem fwItemAnnotation = c.getAnnotation(FrameworkItem.class);
        if (fwItemAnnotation != null) {
            return fwItemAnnotation.version();
        } else {
            return "0.1";
        }
    }

    public static boolean isEnabled(Class<? extends Object> c) {
        FrameworkItem fwItemAnnotation = c.getAnnotation(FrameworkItem.class);
        if (fwItemAnnotation != null) {
            return fwItemAnnotation.enabled();
        } else {
            return true;
        }
    }
}
