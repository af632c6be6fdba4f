/*
 * Runnable that AudioFlingerLink posts to retry linkToAudioFlinger later, passing on whether the
 * listener should be told about the link.
 */
package app.audio.upmix;


public final class ServiceLinkTask implements Runnable {

    public final AudioFlingerLink link;
    public final boolean silent;

    public ServiceLinkTask(AudioFlingerLink audioFlingerLink, boolean silent) {
        this.link = audioFlingerLink;
        this.silent = silent;
    }

    @Override
    public final void run() {
        AudioFlingerLink audioFlingerLink = this.link;
        audioFlingerLink.linkToAudioFlinger(this.silent);
    }
}
