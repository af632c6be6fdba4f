package app.audio.upmix;

public final class RecommendServiceFactory extends r1.g_2 implements q1.a_2 {
    public final SpatialAudioManager manager;

    public RecommendServiceFactory(final SpatialAudioManager value) {
        super(0);
        this.manager = value;
    }

    public Object a() {
        return new HrtfPreferences(this.manager.context);
    }
}
