/*
 * A settings-fragment variant whose proxy caching flag comes from the remote global config and
 * whose optional feature is always reported as present.
 */
package app.di.component;

import com.velledex.common.config.MoboConfigInstance;

import app.debug.stats.SettingsFragment;

public class ChromeProxyCachingPolicy extends SettingsFragment {

    @Override
    public boolean isDcpEnabled() {
        return MoboConfigInstance.get().getGlobal().isEnableChromeDataCompressionProxyCaching();
    }

    @Override
    public boolean hasOptionalFeature() {
        return true;
    }
}
