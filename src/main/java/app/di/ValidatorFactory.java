/*
 * Supplies the Validator binding. Each get call takes a JsonParser and the preferences from their
 * providers. It wraps the parser in a new ErrorResponseJsonParser and pairs that with the
 * preferences in a new Validator. Nothing is cached, so every call builds a separate parser and
 * validator.
 */
package app.di;

import com.melvinor.akamai.protocol.wirerepresentation.Validator;
import com.melvinor.akamai.protocol.wirerepresentation.json.response.ErrorResponseJsonParser;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Objects;

import javax.inject.Provider;

import app.json.JsonParser;
import app.prefs.PreferencesApi;

@DaggerGenerated
public final class ValidatorFactory implements Factory {
   public final AppModule module;
   public final Provider<JsonParser> errorTrackerProvider;
   public final Provider<PreferencesApi> settingsProvider;

   public ValidatorFactory(AppModule module, Provider<JsonParser> errorTrackerProvider, Provider<PreferencesApi> settingsProvider) {
      this.module = module;
      this.errorTrackerProvider = errorTrackerProvider;
      this.settingsProvider = settingsProvider;
   }

   @Override
   public Object get() {
      AppModule module = this.module;
      JsonParser errorTracker = this.errorTrackerProvider.get();
      PreferencesApi settings = this.settingsProvider.get();
      // The module is only null-checked; the validator does not depend on it.
      Objects.requireNonNull(module);
      ErrorResponseJsonParser parser = new ErrorResponseJsonParser(errorTracker);
      return (Validator) Preconditions.checkNotNullFromProvides(new Validator(parser, settings));
   }
}
