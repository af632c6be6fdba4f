package app.audio.upmix;

import android.app.DownloadManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;

import util.AndroidUtils;

@l1.e_2(c = "jp.co.draratro.threesixtyra.system.FileDownloader$request$3", f = "FileDownloader.kt", l = {}, m = "invokeSuspend")
public final class DownloadPollingJob extends l1.g_2 implements q1.p_2 {
    public final FileDownloader downloader;
    public final r1.k_2 request;
    public final String fileName;
    public final FileDownloader.DownloadListener listener;

    public DownloadPollingJob(FileDownloader downloader, r1.k_2 downloadKey, String fileName, FileDownloader.DownloadListener downloadListener, j1.d_2<? super DownloadPollingJob> continuation) {
        super(continuation);
        this.downloader = downloader;
        this.request = downloadKey;
        this.fileName = fileName;
        this.listener = downloadListener;
    }

    public final j1.d_2 a(j1.d_2 continuation) {
        return new DownloadPollingJob(this.downloader, this.request, this.fileName, this.listener, continuation);
    }

    public final Object f(Object scope, Object continuation) {
        DownloadPollingJob job = (DownloadPollingJob) a((j1.d_2) continuation);
        f1.e_2 unit = f1.e_2.a;
        job.i(unit);
        return unit;
    }

    public final Object i(Object result) {
        final long downloadId = this.request.b;
        File file = FileDownloader.externalDir;

        final FileDownloader downloader = this.downloader;
        final FileDownloader.DownloadListener listener = this.listener;
        boolean isRunning = true;
        int pendingCount = 0;
        int lastProgress = 0;

        // 500ms ごとにダウンロード状態を確認する
        while (isRunning) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);

            DownloadManager downloadManager = downloader.downloadManager;
            Cursor cursor = downloadManager.query(query);

            if (cursor.moveToFirst()) {
                int statusColumnIndex = cursor.getColumnIndex("status");
                switch (cursor.getInt(statusColumnIndex)) {
                    case 1: // PENDING
                        AndroidUtils.getTag(downloader);
                        if (pendingCount > 20) {
                            String tag = AndroidUtils.getTag(downloader);
                            Log.w(tag, downloadId + ": cancel because the download did not start for more than 10s.");
                            downloadManager.remove(downloadId);
                            listener.onDownloadFailed(downloadId, 4, -1);
                            isRunning = false;
                        }
                        pendingCount++;
                        break;

                    case 2: // RUNNING
                        int bytesSoFarIdx = cursor.getColumnIndex("bytes_so_far");
                        long bytesSoFar = cursor.getLong(bytesSoFarIdx);
                        int totalIdx = cursor.getColumnIndex("total_size");
                        long total = cursor.getLong(totalIdx);

                        final int progress;
                        try {
                            progress = (int) ((bytesSoFar * 100L) / total);
                        } catch (ArithmeticException e) {
                            String tag = AndroidUtils.getTag(downloader);
                            Log.e(tag, "ArithmeticException: " + e.getMessage());
                            break;
                        }

                        if (progress > lastProgress) {
                            AndroidUtils.getTag(downloader);
                            listener.onDownloadProgress(progress, downloadId);
                            lastProgress = progress;
                        }
                        break;

                    case 4: // PAUSED
                        downloadManager.remove(downloadId);
                        cursor.getInt(cursor.getColumnIndex("reason"));
                        AndroidUtils.getTag(downloader);
                        listener.onDownloadFailed(downloadId, 2, -1);
                        isRunning = false;
                        break;

                    case 8: // SUCCESSFUL
                        int localUriIdx = cursor.getColumnIndex("local_uri");
                        String localUriStr = cursor.getString(localUriIdx);
                        Uri uri = Uri.parse(localUriStr);
                        if (r1.f_2.a(uri.getScheme(), "file")) {
                            final String path = uri.getPath();
                            if (path == null) {
                                String pathMsg = ("Uri path is null: " + uri).toString();
                                throw new IllegalArgumentException(pathMsg);
                            }
                            File downloaded = new File(path);
                            boolean valid;
                            if (r1.f_2.a(downloaded.getName(), fileName)) {
                                if (downloaded.length() != 0L) {
                                    String baseName = p1.b.s0(new File(fileName));
                                    String parent = downloaded.getParent();
                                    File[] files = new File(parent).listFiles();
                                    // 同じ名前で始まるファイルが 1 つだけであることを確認する
                                    int matchCount = 0;
                                    if (files != null) {
                                        for (File sibling : files) {
                                            String siblingName = sibling.getName();
                                            if (x1.g_2.A0(siblingName, baseName, false)) {
                                                ++matchCount;
                                            }
                                        }
                                    }
                                    valid = matchCount == 1;
                                    if (!valid) {
                                        AndroidUtils.getTag(downloader);
                                    }
                                } else {
                                    AndroidUtils.getTag(downloader);
                                    valid = false;
                                }
                            } else {
                                AndroidUtils.getTag(downloader);
                                downloaded.getName();
                                valid = false;
                            }
                            if (valid) {
                                String tag = AndroidUtils.getTag(downloader);
                                Log.i(tag, downloadId + ": completed");
                                listener.onDownloadSucceeded(downloadId);
                            } else {
                                String tag = AndroidUtils.getTag(downloader);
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
                        Log.w(AndroidUtils.getTag(downloader), downloadId + ": failed, reason:" + reason);
                        boolean httpError = 400 <= reason && reason < 600;
                        int error;
                        if (httpError) {
                            error = 3;
                        } else {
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
                        int rawReason = -1;
                        if (httpError || error == 6) {
                            rawReason = reason;
                        }
                        listener.onDownloadFailed(downloadId, error, rawReason);
                        isRunning = false;
                        break;
                }
                cursor.close();
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    String tag = AndroidUtils.getTag(downloader);
                    Log.e(tag, "InterruptedException: " + e.getMessage());
                }
            } else {
                AndroidUtils.getTag(downloader);
                listener.onDownloadFailed(downloadId, 1, -1);
                cursor.close();
                isRunning = false;
            }
        }

        return f1.e_2.a;
    }
}
