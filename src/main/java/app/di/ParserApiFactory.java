/*
 * Dagger factory for ParserAPI that needs no other dependencies. It first gets a parser from a
 * call wrapping a new JsonParserImpl, and uses a new ReflectiveResponseParser if that call throws
 * WrappedException.
 */
package app.di;

import com.melvinor.akamai.protocol.wirerepresentation.ParserAPI;

import app.json.JsonParserImpl;
import app.cache.error.WrappedException;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import app.cas.stub.ReflectiveResponseParser;

@DaggerGenerated
public final class ParserApiFactory implements Factory<ParserAPI> {
    public final AppModule module;

    public ParserApiFactory(AppModule module) {
        this.module = module;
    }

    @Override
    public ParserAPI get() {
        ParserAPI api;
        try {
            // Any other exception type propagates out of get().
            api = f.e.a.d.d.o.r.b.T(new JsonParserImpl());
        } catch (WrappedException e) {
            // Fall back to the reflective parser
            api = new ReflectiveResponseParser();
        }
        return Preconditions.checkNotNullFromProvides(api);
    }
}
