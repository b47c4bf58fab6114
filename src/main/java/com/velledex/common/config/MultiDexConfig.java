package com.velledex.common.config;

import app.cache.error.WrappedException;

import java.lang.reflect.Method;

public class MultiDexConfig implements MoboConfigBase {

  private static final long serialVersionUID = 1777535645035980705L;

  /**
   * The signatures are tried in array order and the first one found wins. The YAML can replace
   * this list.
   */
  private MethodReflectionConfig[] makeDexElementsMethodSpecs = {
          new MethodReflectionConfig("makeDexElements", new String[] {
          "java.util.ArrayList", "java.io.File", "java.util.ArrayList" }),
    new MethodReflectionConfig("makePathElements", new String[] {
        "java.util.List", "java.io.File",
        "java.util.List" }),
    new MethodReflectionConfig("makeDexElements", new String[] {
        "java.util.List", "java.io.File",
        "java.util.List" }) };

  /**
   * Finds the makeDexElements method within the class hierarchy of the class loader provided, trying each configured method
   * signature in order.
   *
   * @param classLoader
   * @return the method
   * @throws WrappedException if the method is not found
   */
  public Method findMakeDexElementsMethod(Object classLoader) throws WrappedException {
    if (makeDexElementsMethodSpecs != null && classLoader != null) {
      for (MethodReflectionConfig makeDexElementsMethodSpec : makeDexElementsMethodSpecs) {
        // Each spec restarts from the runtime class. getDeclaredMethod sees only a class's own
        // methods, so the search walks superclasses until null.
        Class<?> classLoaderClass = classLoader.getClass();
        while (classLoaderClass != null) {
          try {
            Method method =
                classLoaderClass.getDeclaredMethod(makeDexElementsMethodSpec.getMethodName(),
                    makeDexElementsMethodSpec.getMethodArgumentClasses());
            // This is needed to invoke a method that is not public.
            if (!method.isAccessible()) {
              method.setAccessible(true);
            }

            return method;
          } catch (NoSuchMethodException nsme) {

            // Not fatal. Move up 1 level and try again.
            classLoaderClass = classLoaderClass.getSuperclass();
          }
        }
      }
    }
    // This is also thrown when classLoader or the spec array is null.
    throw new WrappedException("makeDexElements method not found");
  }

  public MethodReflectionConfig[] getMakeDexElementsMethodSpecs() {
    return makeDexElementsMethodSpecs;
  }

  public void setMakeDexElementsMethodSpecs(
      MethodReflectionConfig[] makeDexElementsMethodSpecs) {
    this.makeDexElementsMethodSpecs = makeDexElementsMethodSpecs;
  }

  @Override
  public void validate() throws IllegalArgumentException {
    // This is required, so we must have a value
    if (makeDexElementsMethodSpecs == null || makeDexElementsMethodSpecs.length == 0) {
      throw new IllegalArgumentException("Missing makeDexElements method spec");
    } else {

      for (MethodReflectionConfig methodSpec : makeDexElementsMethodSpecs) {
        methodSpec.validate();
      }
    }
  }
}
