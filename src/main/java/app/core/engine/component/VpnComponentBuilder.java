package app.core.engine.component;

import app.di.MelvinorModule;
import app.di.component.VpnModule;

import dagger.internal.Preconditions;

/**
 * Builder of the VPN component: takes the engine module (required) and the VPN module (made when
 * not given).
 */
public final class VpnComponentBuilder {
    public MelvinorModule melvinorModule;
    public VpnModule vpnModule;

    public VpnComponentBuilder melvinorModule(MelvinorModule melvinorModule) {
        // The setters reject null with NullPointerException, so build() never sees a null module
        // that was passed in.
        this.melvinorModule = Preconditions.checkNotNull(melvinorModule);
        return this;
    }

    public VpnComponentBuilder vpnModule(VpnModule vpnModule) {
        this.vpnModule = Preconditions.checkNotNull(vpnModule);
        return this;
    }

    public VpnComponentImpl build() {
        // The engine module has no default. build() throws IllegalStateException when
        // melvinorModule(...) was never called.
        Preconditions.checkBuilderRequirement(melvinorModule, MelvinorModule.class);
        if (vpnModule == null) {
            vpnModule = new VpnModule();
        }
        return new VpnComponentImpl(melvinorModule, vpnModule, this);
    }
}
