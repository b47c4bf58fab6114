package app.core.engine;

import app.di.DefaultDirectoryReaderFactory;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

/**
 * Creates the default reader factory (the time source of the blacklist and cache readers) on
 * every get(); it has no inputs, so one factory instance serves every component.
 */
@DaggerGenerated
public final class DefaultTimeSource_Factory implements Factory {

  @Override
  public Object get() {
    // A new reader factory on every get(); nothing is cached here, so callers share one only if
    // the component scopes this binding.
    return new DefaultDirectoryReaderFactory();
  }

  /**
   * One stateless factory instance, held lazily by InstanceHolder, serves every caller.
   */
  public static DefaultTimeSource_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static final class InstanceHolder {
    public static final DefaultTimeSource_Factory INSTANCE = new DefaultTimeSource_Factory();
  }
}
