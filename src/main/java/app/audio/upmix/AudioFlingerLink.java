/*
 * Keeps a binder link to the platform audio service and restores it when that service dies.
 * linkToAudioFlinger looks the service up through the hidden ServiceManager by reflection,
 * registers this object for death notices and tells the listener. binderDied clears the binder,
 * reports the loss and schedules a new lookup. Retries run as ServiceLinkTask posts on a
 * main-thread handler and share the binder field with direct callers.
 */
package app.audio.upmix;

import util.AndroidUtils;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Objects;

public final class AudioFlingerLink implements IBinder.DeathRecipient {

    public final LinkListener listener;

    public final Handler handler;
    /**
     * Null while unlinked; a non-null value makes linkToAudioFlinger return at once.
     */
    public IBinder binder;

    public interface LinkListener {
        void onDied();

        void onLinked();
    }

    public AudioFlingerLink(LinkListener listener) {
        Objects.requireNonNull(listener, "listener");
        this.listener = listener;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final void binderDied() {
        String tag;
        tag = AndroidUtils.logTag(this);
        Log.i(tag, "AudioFlinger is died");
        // Cleared before the retry is posted, otherwise linkToAudioFlinger would see the dead
        // binder and return without relinking.
        this.binder = null;
        this.listener.onDied();
        // Relinks after one second with silent false, so the listener gets onLinked once the
        // service is back.
        this.handler.postDelayed(new ServiceLinkTask(this, false), 1000L);
    }

    // Looks up the AudioFlinger service; retries after 500 ms while it is not available
    public final void linkToAudioFlinger(boolean silent) {
        try {
            if (this.binder != null) {
                return;
            }
            String tag;
            Class<?> cls = Class.forName("android.os.ServiceManager");
            Method method = cls.getMethod("getService", String.class);
            // getService is static, so the receiver passed to invoke is ignored; a null result
            // means the service is not registered yet.
            Object invoke = method.invoke(cls, "media.audio_flinger");
            IBinder iBinder = (IBinder) invoke;
            this.binder = iBinder;
            if (iBinder != null) {
                tag = AndroidUtils.logTag(this);
                Log.i(tag, "Link to AudioFlinger");
                iBinder.linkToDeath(this, hashCode());
                if (silent) {
                    return;
                }
                this.listener.onLinked();
                return;
            }
            this.handler.postDelayed(new ServiceLinkTask(this, silent), 500L);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions of the reflective lookup without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
