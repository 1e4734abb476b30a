/*
 * Downloads one URL per queued intent to a file on the IntentService worker thread and reports
 * each stage as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR), each
 * carrying the request's extras. onHandleIntent reads the request extras and calls downloadFile,
 * which resolves the target file, holds a Wi-Fi lock and runs FileDownloadTask.download with a
 * ProgressListener as callback. Cancels arrive on the main thread in onStartCommand, which matches
 * them against the URI and timestamp of the running request and sets the cancelled flags that the
 * worker and the listener read. onCreate must run first, since every broadcast goes through the
 * LocalBroadcastManager it sets.
 */
package com.mivorio.dev677517.app697167;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    /**
     * Written on the worker thread in onHandleIntent and read in onStartCommand on the main
     * thread, hence volatile, as are the cancel flags that the main thread sets for the worker.
     */
    private volatile long timestamp;
    /**
     * Source URL of the running request; a CANCEL must name this exact URI, or none, to take
     * effect.
     */
    private volatile String fromUri;
    /**
     * Set by onStartCommand or onDestroy, cleared at the start of each request, and read after
     * downloadFile returns to pick the CANCELLED outcome.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Listener of the latest download, kept so the main thread can flag it; its onProgress then
     * returns true to FileDownloadTask.
     */
    volatile ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Copies all extras of the request, then overwrites FROM_URI and adds ERROR_MESSAGE.
     */
    private void broadcastError(String fromUri, String message, Intent originalIntent){
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev677517.app697167.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());

        intent.putExtra("com.mivorio.dev677517.app697167.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev677517.app697167.extra.ERROR_MESSAGE", message);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same shape as broadcastError, with the CANCELLED action and no message.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent){
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev677517.app697167.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());

        intent.putExtra("com.mivorio.dev677517.app697167.extra.FROM_URI", fromUri);

        localBroadcastManager.sendBroadcast(intent);
    }

    // Returns the downloaded file, or null if the download failed.
    private File downloadFile(String srcUrl, String destPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent){
        // With a null source or destination nothing is attempted and null is returned.
        if (srcUrl != null && destPath != null){
            File destFile = new File(destPath);

            if (destFile.isDirectory()){
                String filename = URLUtil.guessFileName(srcUrl, null, null);
                if (filename == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                else
                    destFile = new File(destFile, filename);
            }

            // With overwrite off an existing file counts as done: it is returned at once with no
            // DOWNLOADING broadcast, and the caller then reports it as DOWNLOADED.
            if (!overwrite && destFile.exists())
                return destFile;

            WifiManager wifiMgr = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A full Wi-Fi lock keeps the radio on for the length of the transfer.
            WifiManager.WifiLock wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in the finally block frees it.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    }catch (UnsupportedOperationException ex){
                        ex.printStackTrace();
                    }
                }

                String toPath = destFile.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev677517.app697167.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                if (originalIntent != null)
                    intent.putExtras(originalIntent.getExtras());

                intent.putExtra("com.mivorio.dev677517.app697167.extra.FROM_URI", srcUrl);
                intent.putExtra("com.mivorio.dev677517.app697167.extra.TO_PATH", toPath);

                localBroadcastManager.sendBroadcast(intent);

                // The listener gets its own copy of the request intent, whose extras go into every
                // PROGRESS broadcast.
                progressListener = new ProgressListener(srcUrl, new Intent(originalIntent));

                // Blocks until the transfer ends; an IOException becomes an ERROR broadcast and a
                // null result, while other exceptions, such as the IllegalArgumentException above,
                // are not caught here.
                FileDownloadTask.download(srcUrl, destFile, acceptHeader, unacceptableMimeTypes, progressListener);
                return destFile;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(srcUrl, e.getMessage(), originalIntent);
            }
            finally {
                // isHeld guards the release in case acquire threw.
                if (wifiLock != null && wifiLock.isHeld())
                    wifiLock.release();
            }
        }

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags any running download so its listener reports the cancel to FileDownloadTask when
        // the service is destroyed.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL request was handled in onStartCommand; it is queued only so that the service
        // stops after the downloads queued before it.
        if ("com.mivorio.dev677517.app697167.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Each request starts uncancelled so a cancel meant for an earlier request does not carry
        // over.
        cancelled = false;
        fromUri = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.FROM_URI");
        // A missing TIMESTAMP reads as 0, which turns off the age check in onStartCommand.
        timestamp = intent.getLongExtra("com.mivorio.dev677517.app697167.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev677517.app697167.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev677517.app697167.extra.OVERWRITE", true);

        if (fromUri != null && toPath != null) {
            File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Cancel wins even if a file came back; a null file without cancel sends nothing here
            // because downloadFile has already sent ERROR.
            if (cancelled)
                broadcastCancelled(fromUri, intent);
            else if(downloadedFile != null){
                String fromPath = fromUri;
                toPath = downloadedFile.getAbsolutePath();

                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev677517.app697167.FileDownloader.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null)
                    broadcast.putExtras(intent.getExtras());

                broadcast.putExtra("com.mivorio.dev677517.app697167.extra.FROM_URI", fromPath);
                broadcast.putExtra("com.mivorio.dev677517.app697167.extra.TO_PATH", toPath);

                localBroadcastManager.sendBroadcast(broadcast);
            }
        }
        else
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
    }

    /**
     * Runs on the main thread for each startService call before the intent is queued, so a CANCEL
     * reaches a download still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null){
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev677517.app697167.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.mivorio.dev677517.app697167.extra.TIMESTAMP", 0);

                    // A zero timestamp on either side counts as a match; otherwise a cancel
                    // stamped 500 against a download stamped 700 is ignored as older.
                    boolean isSameOrNewer = timestamp == 0 || this.timestamp == 0 || (timestamp >= this.timestamp);

                    // A CANCEL without FROM_URI stops whatever is running; otherwise the URI must
                    // be non-empty, equal the current one and pass the timestamp check.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && isSameOrNewer)) {
                        cancelled = true;

                        if (progressListener != null)
                            progressListener.cancelled = true;

                        broadcastCancelled(this.fromUri, intent);
                    }
                }
            }
        }

        // Every intent, CANCEL included, is passed on so IntentService queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callback given to FileDownloadTask: sizes the copy buffer from the total length, turns
     * progress into PROGRESS broadcasts and reports cancellation through onProgress's return
     * value.
     */
    final class ProgressListener implements FileDownloadTask.DownloadCallback{
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // 0.1 × 0.5 = 0.05, so a 100 MB file asks for about 5 MB, and anything under 40 MB, or
            // a total not yet set, gets the 2 MB floor.
            double reservedCapacity = 0.1d * 0.5d;// 5% of the total size
            int preferredBufferSize = (int)(totalBytes * reservedCapacity);
            int minBufferSize = 2 * 1024 * 1024;

            return Math.max(preferredBufferSize, minBufferSize);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes){
            if (!cancelled) {
                Intent originalIntent = this.originalIntent;

                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev677517.app697167.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                if (originalIntent != null)
                    intent.putExtras(originalIntent.getExtras());

                intent.putExtra("com.mivorio.dev677517.app697167.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev677517.app697167.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.mivorio.dev677517.app697167.extra.TOTAL_BYTES", totalBytes);

                localBroadcastManager.sendBroadcast(intent);
            }

            // Returns true once cancelled, which is how a cancel reaches FileDownloadTask; no
            // PROGRESS broadcast is sent from then on.
            return this.cancelled;
        }
    }
}
