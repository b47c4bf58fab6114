/*
 * Dagger factory that supplies a CasApi. It resolves a builder, parser, validator, host verifier
 * and connector, then asks SqlQueryBuilder.createCasApi to build the client. If creation throws a
 * WrappedException, it returns a StubCasClient instead.
 */
package app.di;

import com.melvinor.akamai.protocol.wirerepresentation.BuilderAPI;
import com.melvinor.akamai.protocol.wirerepresentation.ParserAPI;
import com.melvinor.akamai.protocol.wirerepresentation.Validator;

import app.cas.protocol.CasApi;
import app.cas.stub.StubCasClient;
import app.net.callbacks.Connector;
import app.net.callbacks.HostVerifier;
import app.cache.error.WrappedException;
import app.sql.SqlQueryBuilder;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@DaggerGenerated

public final class ValidatorServiceFactory implements Factory {
public final AppModule module;
public final Provider<BuilderAPI> builderProvider;

public final Provider<ParserAPI> parserProvider;

public final Provider<Validator> validatorProvider;

public final Provider<HostVerifier> resultProvider;

public final Provider<Connector> defaultProvider;

  public ValidatorServiceFactory(AppModule module,
      Provider<BuilderAPI> builderProvider,
      Provider<ParserAPI> parserProvider,
      Provider<Validator> validatorProvider,
      Provider<HostVerifier> resultProvider,
      Provider<Connector> defaultProvider) {

    this.module = module;
    this.builderProvider = builderProvider;
    this.parserProvider = parserProvider;
    this.validatorProvider = validatorProvider;
    this.resultProvider = resultProvider;
    this.defaultProvider = defaultProvider;
  }

  @Override
  public Object get() {
    // Providers are resolved outside the try block, so their failures propagate rather than
    // selecting the StubCasClient.
    BuilderAPI builder = builderProvider.get();
    ParserAPI parser = parserProvider.get();
    Validator validator = validatorProvider.get();
    HostVerifier verifier = resultProvider.get();
    Connector connector = defaultProvider.get();
    CasApi casApi;
    try {
      // The argument order must match createCasApi's parameters: builder, parser, validator,
      // verifier, then connector.
      casApi = SqlQueryBuilder.createCasApi(builder, parser, validator, verifier, connector);
    } catch (WrappedException wrappedException) {
      // Only a WrappedException is caught here; any other exception from createCasApi escapes get.
      casApi = new StubCasClient();
    }
    // If createCasApi returns null, checkNotNullFromProvides throws a NullPointerException instead
    // of handing null to the object graph.
    return Preconditions.checkNotNullFromProvides(casApi);
  }
}
