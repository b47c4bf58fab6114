/*
 * Builds a CasSupportChecker and exposes it as the CasSupportApi for injection. On each get() call
 * it pulls one value from each of five providers: the BuilderAPI, ParserAPI and Validator
 * wire-format helpers, a HostVerifier and a Connector. It passes them to the constructor in that
 * order.
 */
package app.di;

import app.cas.protocol.CasSupportApi;
import app.cas.protocol.CasSupportChecker;
import app.net.callbacks.Connector;
import app.net.callbacks.HostVerifier;

import com.melvinor.akamai.protocol.wirerepresentation.BuilderAPI;
import com.melvinor.akamai.protocol.wirerepresentation.ParserAPI;
import com.melvinor.akamai.protocol.wirerepresentation.Validator;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AkamaiApiFactory implements Factory<CasSupportApi> {
  public final AppModule module;

  public final Provider<BuilderAPI> builderProvider;

  public final Provider<ParserAPI> parserProvider;

  public final Provider<Validator> validatorProvider;

  public final Provider<HostVerifier> requestProvider;

  public final Provider<Connector> responseProvider;

  public AkamaiApiFactory(AppModule module, Provider<BuilderAPI> builderProvider,
      Provider<ParserAPI> parserProvider, Provider<Validator> validatorProvider,
      Provider<HostVerifier> requestProvider, Provider<Connector> responseProvider) {
    this.module = module;
    this.builderProvider = builderProvider;
    this.parserProvider = parserProvider;
    this.validatorProvider = validatorProvider;
    this.requestProvider = requestProvider;
    this.responseProvider = responseProvider;
  }

  @Override
  public CasSupportApi get() {
    // Each call builds a new CasSupportChecker. The argument order must match the
    // CasSupportChecker constructor, and requestProvider supplies the HostVerifier while
    // responseProvider supplies the Connector, which the field names do not suggest.
    return Preconditions.checkNotNullFromProvides(new CasSupportChecker(builderProvider.get(), parserProvider.get(), validatorProvider.get(), requestProvider.get(), responseProvider.get()));
  }
}
