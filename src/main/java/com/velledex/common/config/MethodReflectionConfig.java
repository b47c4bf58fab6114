/*
 * Describes a method by its name and by its parameter types written as class names, and turns
 * those names into Class objects through Class.forName.
 */
package com.velledex.common.config;

import java.util.ArrayList;
import java.util.List;

public class MethodReflectionConfig implements MoboConfigBase {
    private static final long serialVersionUID = -5248394465184232683L;
    private String methodName;
    private String[] methodArgumentTypes;

    public MethodReflectionConfig(String methodName, String[] methodArgumentTypes) {
        this.methodName = methodName;
        this.methodArgumentTypes = methodArgumentTypes;
    }

    /**
     * Names that fail to load are dropped, so the array can be shorter than the type list. For
     * example, "java.lang.String" plus one unloadable name gives a single Class, and a lookup
     * would then target a different signature. validate rejects such names beforehand.
     */
    public Class<?>[] getMethodArgumentClasses() {
        List<Class<?>> methodClasses = new ArrayList<>();
        for (String methodArg : this.methodArgumentTypes) {
            try {
                methodClasses.add(Class.forName(methodArg));
            } catch (ClassNotFoundException e) {
                // Types that cannot be loaded are skipped.
            }
        }
        return methodClasses.toArray(new Class[0]);
    }

    public String[] getMethodArgumentTypes() {
        return this.methodArgumentTypes;
    }

    public String getMethodName() {
        return this.methodName;
    }

    public void setMethodArgumentTypes(String[] methodArgumentTypes) {
        this.methodArgumentTypes = methodArgumentTypes;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // A null or empty name throws. A null type array is allowed, but each listed name must
        // load, and Class.forName also initializes each class it loads.
        if (this.methodName == null || this.methodName.isEmpty()) {
            throw new IllegalArgumentException("No method name specified");
        } else if (this.methodArgumentTypes != null) {
            for (String methodArg : this.methodArgumentTypes) {
                try {
                    Class.forName(methodArg);
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException("Invalid argument type: " + methodArg);
                }
            }
        }
    }
}
