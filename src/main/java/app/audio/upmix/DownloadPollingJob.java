/*
 * Polls the platform DownloadManager every 500 ms for one download id and turns its status into
 * calls on a FileDownloader.DownloadListener. invoke creates a fresh job and runs invokeSuspend
 * straight through, and because the loop never suspends, the calling thread is blocked until the
 * download reaches a final state. Each run ends with exactly one call to onDownloadSucceeded or
 * onDownloadFailed, which may follow any number of onDownloadProgress calls. The exception is a
 * local URI that cannot be turned into a file path, which throws instead.
 */
package app.audio.upmix;

import android.app.DownloadManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.Objects;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;

import util.AndroidUtils;

@DebugMetadata(c = "jp.co.draratro.threesixtyra.system.FileDownloader$request$3", f = "FileDownloader.kt", l = {}, m = "invokeSuspend")
public final class DownloadPollingJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final FileDownloader downloader;
    // The id is read from this shared reference once, when invokeSuspend starts; a later change to
    // element does not redirect a running poll.
    public final Ref.LongRef request;
    public final String fileName;
    public final FileDownloader.DownloadListener listener;

    public DownloadPollingJob(FileDownloader downloader, Ref.LongRef downloadKey, String fileName, FileDownloader.DownloadListener downloadListener, Continuation<Object> continuation) {
        super(2, continuation);
        this.downloader = downloader;
        this.request = downloadKey;
        this.fileName = fileName;
        this.listener = downloadListener;
    }

    // Copies the captured downloader, id reference, file name and listener into a new job bound to
    // the given continuation.
    public final Continuation create(Continuation continuation) {
        return new DownloadPollingJob(this.downloader, this.request, this.fileName, this.listener, continuation);
    }

    // The scope argument is ignored; the whole polling loop runs inside this call, which always
    // returns Unit.
    public final Object invoke(Object scope, Object continuation) {
        DownloadPollingJob job = (DownloadPollingJob) create((Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        job.invokeSuspend(unit);
        return unit;
    }

    public final Object invokeSuspend(Object result) {
        final long downloadId = this.request.element;

        final FileDownloader downloader = this.downloader;
        final FileDownloader.DownloadListener listener = this.listener;
        boolean isRunning = true;
        // pendingCount counts every poll that saw the pending status, not only consecutive ones,
        // and lastProgress keeps progress reports strictly increasing.
        int pendingCount = 0;
        int lastProgress = 0;

        // 500ms ごとにダウンロード状態を確認する
        while (isRunning) {
            // Each pass issues a fresh query filtered to this id and reads only the first row.
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);

            DownloadManager downloadManager = downloader.downloadManager;
            Cursor cursor = downloadManager.query(query);

            if (cursor.moveToFirst()) {
                int statusColumnIndex = cursor.getColumnIndex("status");
                switch (cursor.getInt(statusColumnIndex)) {
                    case 1: // PENDING
                        // The check runs before the increment, so polls with counts 0 through 20
                        // pass; the 22nd pending poll, about 10.5 s in, removes the download and
                        // reports error 4.
                        if (pendingCount > 20) {
                            String tag = AndroidUtils.logTag(downloader);
                            Log.w(tag, downloadId + ": cancel because the download did not start for more than 10s.");
                            downloadManager.remove(downloadId);
                            listener.onDownloadFailed(downloadId, 4, -1);
                            isRunning = false;
                        }
                        pendingCount++;
                        break;

                    case 2: // RUNNING
                        // Progress is bytes_so_far as a percentage of total_size; for example,
                        // 3000 of 12000 bytes gives 300000 / 12000 = 25.
                        int bytesSoFarIdx = cursor.getColumnIndex("bytes_so_far");
                        long bytesSoFar = cursor.getLong(bytesSoFarIdx);
                        int totalIdx = cursor.getColumnIndex("total_size");
                        long total = cursor.getLong(totalIdx);

                        final int progress;
                        // A total of 0 makes the long division throw; the exception is logged and
                        // break leaves the switch, so that poll reports nothing and polling goes
                        // on.
                        try {
                            progress = (int) ((bytesSoFar * 100L) / total);
                        } catch (ArithmeticException e) {
                            String tag = AndroidUtils.logTag(downloader);
                            Log.e(tag, "ArithmeticException: " + e.getMessage());
                            break;
                        }

                        // Only a rise is reported, so repeated or falling values, including the
                        // negative result of a negative total, produce no callback.
                        if (progress > lastProgress) {
                            listener.onDownloadProgress(progress, downloadId);
                            lastProgress = progress;
                        }
                        break;

                    case 4: // PAUSED
                        // A paused download is treated as final: it is removed and reported as
                        // error 2 with no raw reason.
                        downloadManager.remove(downloadId);
                        cursor.getInt(cursor.getColumnIndex("reason"));
                        listener.onDownloadFailed(downloadId, 2, -1);
                        isRunning = false;
                        break;

                    case 8: // SUCCESSFUL
                        // Success is accepted only for a file-scheme local URI; any other scheme,
                        // or a file URI without a path, throws IllegalArgumentException out of
                        // invokeSuspend with no listener call.
                        int localUriIdx = cursor.getColumnIndex("local_uri");
                        String localUriStr = cursor.getString(localUriIdx);
                        Uri uri = Uri.parse(localUriStr);
                        if (Objects.equals(uri.getScheme(), "file")) {
                            final String path = uri.getPath();
                            if (path == null) {
                                String pathMsg = ("Uri path is null: " + uri).toString();
                                throw new IllegalArgumentException(pathMsg);
                            }
                            File downloaded = new File(path);
                            boolean valid;
                            // The download is valid only when its name equals fileName exactly, it
                            // is not empty, and exactly one entry in its folder starts with the
                            // name minus its extension. For example, with fileName "a.riff", a
                            // folder holding "a.riff" and "a-1.riff" gives matchCount 2 and fails
                            // with error 6.
                            if (Objects.equals(downloaded.getName(), fileName)) {
                                if (downloaded.length() != 0L) {
                                    String baseName = FilesKt.getNameWithoutExtension(new File(fileName));
                                    String parent = downloaded.getParent();
                                    File[] files = new File(parent).listFiles();
                                    // 同じ名前で始まるファイルが 1 つだけであることを確認する
                                    int matchCount = 0;
                                    // If the folder cannot be listed, matchCount stays 0 and the
                                    // file is rejected.
                                    if (files != null) {
                                        for (File sibling : files) {
                                            String siblingName = sibling.getName();
                                            if (siblingName.startsWith(baseName)) {
                                                ++matchCount;
                                            }
                                        }
                                    }
                                    valid = matchCount == 1;
                                } else {
                                    valid = false;
                                }
                            } else {
                                valid = false;
                            }
                            if (valid) {
                                String tag = AndroidUtils.logTag(downloader);
                                Log.i(tag, downloadId + ": completed");
                                listener.onDownloadSucceeded(downloadId);
                            } else {
                                String tag = AndroidUtils.logTag(downloader);
                                Log.w(tag, downloadId + ": failed, reason: invalid file download");
                                listener.onDownloadFailed(downloadId, 6, -1);
                            }
                            isRunning = false;
                        } else {
                            String msg = ("Uri lacks 'file' scheme: " + uri).toString();
                            throw new IllegalArgumentException(msg);
                        }
                        break;

                    case 16: // FAILED
                        int reason = cursor.getInt(cursor.getColumnIndex("reason"));
                        Log.w(AndroidUtils.logTag(downloader), downloadId + ": failed, reason:" + reason);
                        // Reasons from 400 to 599 all map to error 3.
                        boolean httpError = 400 <= reason && reason < 600;
                        int error;
                        if (httpError) {
                            error = 3;
                        } else {
                            // Other reasons map by value: 1001, 1006, 1007 and 1009 to 5; 1002 and
                            // 1004 to 3; 1005 and 1008 to 2; anything else to 6.
                            switch (reason) {
                                case 1001:
                                case 1006:
                                case 1007:
                                case 1009:
                                    error = 5;
                                    break;
                                case 1002:
                                case 1004:
                                    error = 3;
                                    break;
                                case 1005:
                                case 1008:
                                    error = 2;
                                    break;
                                default:
                                    error = 6;
                                    break;
                            }
                        }
                        // The raw reason is forwarded only for the 400 to 599 range and for error
                        // 6, otherwise -1; for example, reason 404 gives (3, 404), 1006 gives (5,
                        // -1) and 1003 gives (6, 1003).
                        int rawReason = -1;
                        if (httpError || error == 6) {
                            rawReason = reason;
                        }
                        listener.onDownloadFailed(downloadId, error, rawReason);
                        isRunning = false;
                        break;
                }
                // After every pass that found a row, the cursor is closed and the 500 ms sleep
                // runs, including on the final pass, so a finished run returns about half a second
                // after its callback.
                cursor.close();
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    // An interrupt is only logged, and polling carries on.
                    String tag = AndroidUtils.logTag(downloader);
                    Log.e(tag, "InterruptedException: " + e.getMessage());
                }
            } else {
                // A missing row for the id ends the run at once with error 1 and skips the sleep.
                listener.onDownloadFailed(downloadId, 1, -1);
                cursor.close();
                isRunning = false;
            }
        }

        return Unit.INSTANCE;
    }
}
