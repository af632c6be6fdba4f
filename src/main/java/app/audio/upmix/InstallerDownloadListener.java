/*
 * Bridges FileDownloader callbacks for an AudioFileInstaller to its InstallListener, installing
 * the downloaded personalized.riff as personalized.hki. Every callback first checks that the id
 * matches installer.downloadId and otherwise returns; success and failure reset that id to -1, so
 * any later callback for the same download is ignored. On success the file may be stripped of a
 * 32-byte signature, is then converted by BrirConverter, copied into the HRTF folder and
 * registered. onInstallFinished is called only when all of that succeeds; otherwise
 * onInstallFailed is called.
 */
package app.audio.upmix;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.draratro.threesixtyra.system.R;
import kotlin.io.CloseableKt;
import util.AndroidUtils;

public final class InstallerDownloadListener implements FileDownloader.DownloadListener {
    public final AudioFileInstaller manager;

    public InstallerDownloadListener(AudioFileInstaller audioFileInstaller) {
        this.manager = audioFileInstaller;
    }

    @Override
    public void onDownloadSucceeded(long downloadId) {
        AudioFileInstaller installer = this.manager;
        if (installer.downloadId != downloadId) {
            return;
        }
        installer.downloadId = -1L;
        Context context = installer.context;
        BrirConverter converter = new BrirConverter(context);
        // The signature step runs only when the signed_riff resource flag is true; it rewrites
        // personalized.riff in place, so the converter below reads the same path either way.
        if (context.getResources().getBoolean(R.bool.signed_riff)) {
            // 先頭 32 バイトの署名を取り除いてファイルを上書きする
            File riffFile = new File(context.getExternalFilesDir((String) null) + "/personalized.riff");
            if (!riffFile.exists()) {
                Log.w(AndroidUtils.logTag(converter), "Target riff file does not exist");
            } else {
                try (FileInputStream inputStream = new FileInputStream(riffFile)) {
                    // On a file shorter than 32 bytes, read returns fewer bytes, so the file is
                    // left as is and conversion still goes ahead.
                    int signatureRead = inputStream.read(new byte[32]);
                    if (signatureRead != 32) {
                        Log.e(AndroidUtils.logTag(converter), "Signature size doesn't match");
                    } else {
                        // available gives the bytes left after the signature; for example, a
                        // 1056-byte file yields a 1024-byte buffer, which then replaces the whole
                        // file.
                        final byte[] buffer = new byte[inputStream.available()];
                        int readBytes = inputStream.read(buffer);
                        inputStream.close();
                        if (readBytes != buffer.length) {
                            Log.e(AndroidUtils.logTag(converter), "File size doesn't match");
                        } else {
                            // Opening the FileOutputStream truncates the file before the remainder
                            // is written back; any I/O error is only logged, and the later steps
                            // work on whatever the file then holds.
                            Closeable resource = new BufferedOutputStream(new FileOutputStream(riffFile.getAbsolutePath()), 8192);
                            Closeable closeable = resource;
                            Throwable throwable = null;
                            try {
                                try {
                                    BufferedOutputStream bufferedOutputStream = (BufferedOutputStream)resource;
                                    bufferedOutputStream.write(buffer);
                                    bufferedOutputStream.flush();
                                } catch (Throwable throwable2) {
                                    throwable = throwable2;
                                    throw throwable2;
                                } finally {
                                    // closeFinally closes the stream whether or not the write
                                    // threw, attaching a close failure to the original exception
                                    // when there is one.
                                    CloseableKt.closeFinally(closeable, throwable);
                                }
                            } catch (FileNotFoundException e1) {
                                Log.e(AndroidUtils.logTag(converter), "FileNotFoundException: " + e1.getMessage());
                            } catch (SecurityException e2) {
                                Log.e(AndroidUtils.logTag(converter), "SecurityException: " + e2.getMessage());
                            } catch (IOException e3) {
                                Log.e(AndroidUtils.logTag(converter), "IOException: " + e3.getMessage());
                            }
                        }
                    }
                } catch (FileNotFoundException e) {
                    Log.e(AndroidUtils.logTag(converter), "FileNotFoundException: " + e.getMessage());
                } catch (SecurityException e) {
                    Log.e(AndroidUtils.logTag(converter), "SecurityException: " + e.getMessage());
                } catch (IOException e) {
                    Log.e(AndroidUtils.logTag(converter), "IOException: " + e.getMessage());
                }
            }
        }
        // A null result from convertBrir counts as failure and skips the copy entirely.
        File converted = converter.convertBrir(context.getExternalFilesDir((String)null) + "/personalized.riff");
        boolean success = false;
        if (converted != null) {
            File hrtfDir = new File(AndroidUtils.getHrtfDir());
            // Creates the HRTF folder when it is absent, one level only.
            if (!hrtfDir.exists()) {
                hrtfDir.mkdir();
            }
            File output = new File(AndroidUtils.getHrtfDir() + "/personalized.hki");
            AndroidUtils utils = AndroidUtils.INSTANCE;
            // registerFile runs only after a successful copy, and success needs both to return
            // true.
            boolean installed = utils.copyFile(converted, output);
            if (installed) {
                installed = utils.registerFile(converted, "personalized.hki");
            }
            success = installed;
        }
        // The listener calls are skipped when no InstallListener is set, but the download id has
        // already been cleared.
        if (success) {
            AudioFileInstaller.InstallListener installListener = installer.listener;
            if (installListener != null) {
                installListener.onInstallFinished();
            }
        } else {
            AudioFileInstaller.InstallListener installListener2 = installer.listener;
            if (installListener2 != null) {
                installListener2.onInstallFailed();
            }
        }
    }

    @Override
    public void onDownloadProgress(int progress, long downloadId) {
        AudioFileInstaller installer = this.manager;
        if (installer.downloadId != downloadId) {
            return;
        }
        AudioFileInstaller.InstallListener installListener = installer.listener;
        if (installListener != null) {
            installListener.onInstallProgress(progress);
        }
    }

    @Override
    public void onDownloadFailed(long downloadId, int error, int rawReason) {
        AudioFileInstaller installer = this.manager;
        if (installer.downloadId != downloadId) {
            return;
        }
        // Only the error code reaches the InstallListener; rawReason goes no further.
        installer.downloadId = -1L;
        AudioFileInstaller.InstallListener installListener = installer.listener;
        if (installListener != null) {
            installListener.onInstallError(error);
        }
    }
}
