/*
 * Installs and removes the current user's personalized HRTF file. download gives the URL to
 * FileDownloader with an InstallerDownloadListener built around this object. It keeps the returned
 * id in downloadId, which cancel later uses and resets. The listener hears onInstallStarted once
 * the download is queued. The user's own copy lives in AndroidUtils.getHrtfDir and a second copy
 * sits in the system folder; clearPersonalizedFile and delete keep the two in step.
 */
package app.audio.upmix;

import android.content.Context;

import java.io.File;

import util.AndroidUtils;

/**
 * Downloads the personalized HRTF file, installs it through InstallerDownloadListener, and
 * answers for and removes the current user's installed file.
 */
public final class AudioFileInstaller {

    public final Context context;

    /**
     * Mutable and may be null; download then skips the start report.
     */
    public InstallListener listener;

    // -1 while no download runs
    public long downloadId = -1L;

    public final FileDownloader downloader;

    public interface InstallListener {
        void onInstallStarted();

        void onInstallProgress(int progress);

        void onInstallError(int error);

        void onInstallFinished();

        void onInstallFailed();
    }

    public AudioFileInstaller(InstallListener listener, Context context) {
        this.listener = listener;
        this.context = context;
        this.downloader = new FileDownloader(context);
    }

    /**
     * Makes the system folder's personalized.hki the current user's own: the one in that user's
     * HRTF folder, or none.
     */
    public static void clearPersonalizedFile() {
        // The system copy is dropped first, so a user with no own file ends with no
        // personalized.hki there at all; registerFile then copies the user's file and sets its
        // permissions.
        new File(HrtfFiles.HrtfStorage.getSystemFolder(), "personalized.hki").delete();
        File own = new File(AndroidUtils.getHrtfDir(), "personalized.hki");
        if (own.exists()) {
            AndroidUtils.registerFile(own, "personalized.hki");
        }
    }

    /** Starts the download of the personalized file; answers whether it started. */
    public boolean download(String url) {
        // With no API key, no header is added. The file lands in the external files folder as
        // personalized.riff.
        long id = this.downloader.enqueueDownload(url, "personalized.riff", null, new InstallerDownloadListener(this));
        if (id == -1L) {
            return false;
        }
        // Stored only when enqueueing worked, so a refused URL leaves a running download's id in
        // place for cancel.
        this.downloadId = id;
        if (this.listener != null) {
            this.listener.onInstallStarted();
        }
        return true;
    }

    /** Removes the running download; answers whether there was one. */
    public boolean cancel() {
        long id = this.downloadId;
        if (id == -1L) {
            return false;
        }
        // Reset before removal, so a second cancel answers false.
        this.downloadId = -1L;
        this.downloader.downloadManager.remove(id);
        return true;
    }

    public boolean hasHrtf() {
        // Only the user's own folder counts here, not the system copy.
        return new File(AndroidUtils.getHrtfDir(), "personalized.hki").exists();
    }

    /** Removes the user's personalized.hki from the HRTF folder and the system folder. */
    public boolean delete() {
        // The answer reflects the user's copy only; the system copy is deleted either way.
        boolean deleted = new File(AndroidUtils.getHrtfDir(), "personalized.hki").delete();
        new File(HrtfFiles.HrtfStorage.getSystemFolder(), "personalized.hki").delete();
        return deleted;
    }
}
