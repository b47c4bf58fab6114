package app.core.engine;

import com.melvinor.akamai.protocol.wirerepresentation.BuilderAPI;
import com.melvinor.akamai.protocol.wirerepresentation.RequestBuilder;

import app.di.AppModule;
import app.prefs.HmacSigner;
import app.prefs.Provider2;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the builder of the activation server's requests; the requests of a registered customer
 * are signed with a new HMAC signer each.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideBuilderApiFactory implements Factory<BuilderAPI> {
  public final AppModule module;

  public MobolizeModule_ProvideBuilderApiFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public BuilderAPI get() {
    // The anonymous signer factory returns a new HmacSigner on every create(), so no signer state
    // carries from one signed request to the next.
    return Preconditions.checkNotNullFromProvides(new RequestBuilder(new Provider2.Factory2() {
      @Override
      public Provider2 create() {
        return new HmacSigner();
      }
    }));
  }
}
