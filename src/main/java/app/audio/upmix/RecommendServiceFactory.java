/*
 * Zero-argument function that builds a new SettingsStore from the given SpatialAudioManager's
 * context on every invoke call.
 */
package app.audio.upmix;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class RecommendServiceFactory extends Lambda implements Function0 {
    public final SpatialAudioManager manager;

    public RecommendServiceFactory(final SpatialAudioManager value) {
        super(0);
        this.manager = value;
    }

    public Object invoke() {
        return new SettingsStore(this.manager.context);
    }
}
