/*
 * Downloads a URL to a file on a worker thread and reports each stage through local broadcasts
 * that carry the start intent's extras plus the URL, path, progress or error message. Work intents
 * are queued and run one at a time by onHandleIntent, which calls downloadFile, which hands the
 * transfer and a ProgressReporter to DownloadHelper. Cancel intents are acted on at once in
 * onStartCommand on the main thread, which sets volatile flags that the worker and the reporter
 * read. The url and timestamp fields record the current download so that a cancel can be matched
 * against it.
 */
package com.qualevan.ikatancintaoffline.donate;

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
 * An {@link IntentService} subclass for downloading files off the UI thread.
 */
public class FileDownloader extends IntentService {

	/**
	 * Intent action for cancelling; an intent with any other action starts a download.
	 */
	private static final String ACTION_CANCEL = "com.qualevan.ikatancintaoffline.donate.FileDownloader.action.CANCEL";

	/**
	 * Local broadcast actions; each one also carries every extra of the intent that started the
	 * download.
	 */
	private static final String BROADCAST_DOWNLOADING = "com.qualevan.ikatancintaoffline.donate.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_DOWNLOADED = "com.qualevan.ikatancintaoffline.donate.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_PROGRESS = "com.qualevan.ikatancintaoffline.donate.FileDownloader.broadcast.PROGRESS";
	private static final String BROADCAST_CANCELLED = "com.qualevan.ikatancintaoffline.donate.FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.qualevan.ikatancintaoffline.donate.FileDownloader.broadcast.ERROR";

	private static final String EXTRA_FROM_URI = "com.qualevan.ikatancintaoffline.donate.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.qualevan.ikatancintaoffline.donate.extra.TO_PATH";
	/**
	 * Request time in start and cancel intents; 0 means unset and turns off the age check in
	 * onStartCommand.
	 */
	private static final String EXTRA_TIMESTAMP = "com.qualevan.ikatancintaoffline.donate.extra.TIMESTAMP";
	private static final String EXTRA_ACCEPT_HEADER = "com.qualevan.ikatancintaoffline.donate.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.qualevan.ikatancintaoffline.donate.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_OVERWRITE = "com.qualevan.ikatancintaoffline.donate.extra.OVERWRITE";
	private static final String EXTRA_ERROR_MESSAGE = "com.qualevan.ikatancintaoffline.donate.extra.ERROR_MESSAGE";
	private static final String EXTRA_PROGRESS_BYTES = "com.qualevan.ikatancintaoffline.donate.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.qualevan.ikatancintaoffline.donate.extra.TOTAL_BYTES";

	/**
	 * Written on the main thread by onStartCommand and onDestroy and read on the worker thread by
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile long timestamp;
	private volatile String url;

	LocalBroadcastManager broadcastManager;
	/**
	 * Recreated for each download and kept here so that a cancel can reach the running transfer.
	 */
	ProgressReporter progressReporter;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the target file when the download succeeds, or when the file exists and overwrite is
	 * false; returns null on missing parameters or after an IOException, which is first broadcast
	 * as an error.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		if (fromUri == null || toPath == null) {
			return null; // invalid params
		}
		File file = new File(toPath);
		// A directory target gets a name guessed from the URL, so a URL ending in report.pdf saves
		// to toPath/report.pdf; if no name comes back, the IllegalArgumentException propagates out
		// of onHandleIntent.
		if (file.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename != null) {
				file = new File(file, filename);
			} else {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
		}
		// With overwrite off, an existing file is returned untouched and no downloading broadcast
		// is sent.
		if (overwrite || !file.exists()) {
			// keep the WiFi radio on during the download
			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			try {
				if (wl != null) {
					// Not reference counted, so the single release in finally frees the lock; if
					// acquire is unsupported, the download goes on without it.
					wl.setReferenceCounted(false);
					try {
						wl.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}

				// Sent before the transfer starts, with the final absolute path after any
				// directory expansion.
				broadcastInitiated(fromUri, file.getAbsolutePath(), originalIntent);

				// start progress reporter
				progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));

				// Blocks until the transfer ends; the reporter holds a copy of the start intent,
				// so its progress broadcasts carry the same extras.
				DownloadHelper.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressReporter);

				return file; // download succeeded
			} catch (IOException e) {
				e.printStackTrace();
				this.broadcastError(fromUri, e.getMessage(), originalIntent);
			} finally {
				if (wl != null && wl.isHeld()) {
					wl.release();
				}
			}
		} else {
			return file; // file already exists
		}

		// Reached only after an IOException; the caller detects cancellation through the cancelled
		// flag, not through this return value.
		return null; // download failed
	}

	private void broadcastInitiated(String url, String path, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(FileDownloader.BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Original extras are copied first, so the URL and path put afterwards override any extras
		// with the same names.
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, url);
		intent.putExtra(FileDownloader.EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastCompleted(String url, String path, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(FileDownloader.BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, url);
		intent.putExtra(FileDownloader.EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastProgress(String url, long progressBytes, long totalBytes, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(FileDownloader.BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, url);
		intent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastCancelled(String url, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(FileDownloader.BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, url);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String url, String errorMessage, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(FileDownloader.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, url);
		intent.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags cancellation for both the worker and the reporter, so a download still running
		// when the service is destroyed gets true from its next progress report.
		this.cancelled = true;
		if (progressReporter != null) {
			progressReporter.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel intents still reach this queue because onStartCommand passes every intent on to
		// super.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return; // handled in onStartCommand; a cancel that matched nothing is no download
		}
		this.url = intent.getStringExtra(EXTRA_FROM_URI);
		this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true, so an existing file is replaced unless the caller opts out.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (url == null || toPath == null) {
			broadcastError(url, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File file = downloadFile(url, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Checked before the result, so a cancelled download reports cancelled rather than
		// downloaded, even when a file was returned.
		if (cancelled) {
			broadcastCancelled(url, intent);
			return;
		}
		// A null file means downloadFile has already broadcast the error, so nothing more is sent.
		if (file != null) {
			broadcastCompleted(url, file.getAbsolutePath(), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ((intent.getAction() != null) && intent.getAction().equals(ACTION_CANCEL)) {

                String urlToCancel = intent.getStringExtra(EXTRA_FROM_URI);

                long timestampOfCancellation = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // A cancel counts only if it is no older than the running download: a cancel at
                // 100 against a download at 150 gives false and is ignored, a cancel at 200 gives
                // true, and 0 on either side always passes.
                boolean timestampStillValid = (timestampOfCancellation == 0) || (timestamp == 0) || (timestampOfCancellation >= timestamp);

				// A cancel with no URL stops whatever is running; an empty URL matches nothing;
				// any other URL must equal the current download's and pass the timestamp check.
				if ((urlToCancel == null) ||
						((urlToCancel.length() > 0) && (urlToCancel.equals(this.url)) && timestampStillValid)) {
					this.cancelled = true;
					if (progressReporter != null) {
						progressReporter.cancelled = true;
					}
					// The broadcast carries the current download's URL; stopSelf then asks the
					// service to stop.
					broadcastCancelled(url, intent);
					stopSelf();
				}
			}
		}
		// Every intent, cancels included, is still queued for onHandleIntent, which returns early
		// for cancels.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Turns DownloadHelper callbacks into progress broadcasts and returns the cancel flag to it
	 * from reportProgress.
	 */
	final class ProgressReporter implements DownloadHelper.ProgressListener {

		private String url;
		private Intent intent;
		private long totalBytes;

		// set to stop the download in progress
		volatile boolean cancelled;

		ProgressReporter(String url, Intent intent) {
			this.url = url;
			this.intent = intent;
		}

		@Override
		public final int chunkSize() {
			// Chunk size is the larger of 5% of the total and 2 MB: a 100 MB total gives 5 MB
			// chunks, 10 MB gives 2 MB, and a total still at 0 gives 2 MB.
			return Math.max((int) (0.05 * totalBytes), 1024 * 1024 * 2); // larger of two values: 5% or 2MB
		}

		@Override
		public final boolean reportProgress(long progressBytes) {
			// Once cancelled, no more progress is broadcast and true is returned to
			// DownloadHelper.
			if (!cancelled) {
				broadcastProgress(url, progressBytes, totalBytes, intent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

	}

}
