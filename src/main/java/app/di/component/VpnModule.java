/*
 * Dagger module with no bindings of its own; its instance is passed to the factories and to helper
 * constructors.
 */
package app.di.component;

import dagger.Module;

@Module
public class VpnModule {

}
