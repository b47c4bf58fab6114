package app.core.engine;

import app.cache.manager.EmailReportSender;
import app.cache.manager.ProxyControlBase;
import app.di.AppModule;
import app.json.JsonParser;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the uploader of problem reports.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideProblemReportUploaderFactory implements Factory {
  public final AppModule module;

  public final Provider<ProxyControlBase> uiHelperProvider;

  public final Provider<JsonParser> jsonParserProvider;

  public MobolizeModule_ProvideProblemReportUploaderFactory(AppModule module, Provider<ProxyControlBase> uiHelperProvider, Provider<JsonParser> jsonParserProvider) {
    this.module = module;
    this.uiHelperProvider = uiHelperProvider;
    this.jsonParserProvider = jsonParserProvider;
  }

  /**
   * The UI helper is resolved before the JSON parser, following Java's left-to-right argument
   * order; each call returns a new EmailReportSender.
   */
  @Override
  public Object get() {
    return Preconditions.checkNotNullFromProvides(new EmailReportSender(uiHelperProvider.get(), jsonParserProvider.get()));
  }
}
