package app.core.engine;

import app.cache.manager.EmailReportSender;
import app.cache.manager.ProblemReportSender;
import app.di.AppModule;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the submitter of problem reports: the uploader.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideProblemReporterSubmitterFactory implements Factory {
  public final AppModule module;

  public final Provider<EmailReportSender> uploaderProvider;

  public MobolizeModule_ProvideProblemReporterSubmitterFactory(AppModule module, Provider<EmailReportSender> uploaderProvider) {
    this.module = module;
    this.uploaderProvider = uploaderProvider;
  }

  /**
   * Hands out the uploader as a ProblemReportSender; the cast is checked at run time and throws
   * ClassCastException if the uploader is not one.
   */
  @Override
  public Object get() {
    return Preconditions.checkNotNullFromProvides((ProblemReportSender) uploaderProvider.get());
  }
}
