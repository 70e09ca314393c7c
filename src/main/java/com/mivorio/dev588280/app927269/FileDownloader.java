/*
 * Downloads one URL per queued intent to a file on the service's worker thread, and reports each
 * stage through local broadcasts that copy the caller's intent extras. onHandleIntent reads the
 * extras and calls download, then broadcasts either cancelled or downloaded. download itself
 * broadcasts the downloading and error events, and ProgressTracker broadcasts progress. Cancel
 * intents are acted on in onStartCommand on the main thread, so the current URI, timestamp and
 * cancelled flag are volatile fields shared with the worker. Nothing resets cancelled to false,
 * and a matching cancel also calls stopSelf.
 */
package com.mivorio.dev588280.app927269;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * These identify the request being handled; onStartCommand reads them to decide whether a
	 * cancel request applies.
	 */
	private volatile String srcURI;
	private volatile long timestamp;

	/**
	 * Set on cancel or destroy and checked once download returns.
	 */
	private volatile boolean cancelled;

	LocalBroadcastManager lbm;
	ProgressTracker progressTracker;

	@Override
	public void onCreate() {
		super.onCreate();
		lbm = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		if (progressTracker != null) {
			progressTracker.cancelled = true;
		}
		super.onDestroy();
	}

	public FileDownloader() {
	    super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel intents still arrive here because onStartCommand passes every intent on to the
		// superclass queue.
		if ("com.mivorio.dev588280.app927269.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return; // handled in onStartCommand
		}
		srcURI = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev588280.app927269.extra.TIMESTAMP", 0);
		String dstPath = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.TO_PATH");
		String accept = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev588280.app927269.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true when the extra is absent, and a missing timestamp reads as 0.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev588280.app927269.extra.OVERWRITE", true);

		// A null srcURI is itself sent as the error's FROM_URI.
		if (srcURI == null || dstPath == null) {
			broadcastError(srcURI, getString(R.string.error_invalid_parameters), intent);
		} else {
			File dstFile = download(srcURI, dstPath, accept, unacceptableMimeTypes, overwrite, intent);
			// A cancel takes precedence over a returned file. A null result without a cancel means
			// download has already broadcast an error.
			if (cancelled) {
				broadcastCancelled(srcURI, intent);
			} else if (dstFile != null) {
				broadcastDownloaded(srcURI, dstFile.getAbsolutePath(), intent);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.mivorio.dev588280.app927269.FileDownloader.action.CANCEL")) {
					String fromUri = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.FROM_URI");
					long timestamp = intent.getLongExtra("com.mivorio.dev588280.app927269.extra.TIMESTAMP", 0);
					
					boolean validTimestamp = true;
					// For example, a cancel stamped 100 against a running request stamped 200 is
					// stale and is ignored. A 0 on either side skips the comparison.
					if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
						validTimestamp = false;
					}

					// A cancel request without a URI cancels whatever is being downloaded.
					if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.srcURI) && validTimestamp)) {
						// Reached only for a null URI, or for a non-empty URI equal to the current
						// one with a timestamp that is not stale; an empty URI never matches.
						cancelled = true;
						if (progressTracker != null) {
							progressTracker.cancelled = true;
						}
						// This sends the current srcURI rather than the cancel request's URI,
						// along with the cancel intent's extras.
						broadcastCancelled(srcURI, intent);
						stopSelf();
					}
				}
			}
		}
		// Every intent, cancels included, is queued by the superclass for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastCancelled(String fromUri, Intent forwardExtras) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev588280.app927269.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (forwardExtras != null) {
			intent.putExtras(forwardExtras.getExtras());
		}
		// The forwarded extras are copied first, so the FROM_URI written here overrides any value
		// they carried.
		intent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", fromUri);
		lbm.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent forwardExtras) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev588280.app927269.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (forwardExtras != null) {
			intent.putExtras(forwardExtras.getExtras());
		}
		intent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev588280.app927269.extra.ERROR_MESSAGE", errorMessage);
		lbm.sendBroadcast(intent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent forwardExtras) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev588280.app927269.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (forwardExtras != null) {
			intent.putExtras(forwardExtras.getExtras());
		}
		intent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev588280.app927269.extra.TO_PATH", toPath);
		lbm.sendBroadcast(intent);
	}


	/**
	 * Receives callbacks from NetworkUtils.downloadToFile. Its cancelled flag is set from the
	 * service and returned from onProgress to ask the transfer to stop.
	 */
	private final class ProgressTracker implements NetworkUtils.ProgressListener {

		private String fromUri;
		private long totalBytes;
		private Intent sourceIntent;
		boolean cancelled;

		ProgressTracker(String fromUri, Intent sourceIntent) {
			this.fromUri = fromUri;
			this.sourceIntent = sourceIntent;
		}

		/**
		 * With 10,000,000 total bytes, 5% is 500,000, so the 2,097,152-byte floor applies. From
		 * 41,943,040 total bytes upward, the 5% share is the larger value.
		 */
		@Override
		public final int getProgressInterval() {
			/* Report progress on each 5% of received bytes, but at least on 2MB. */
			return Math.max((int) (totalBytes * 0.05), 2048 * 1024);
		}

		/**
		 * Once cancelled, nothing is broadcast, and the return value is true exactly when
		 * cancelled.
		 */
		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled) {
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev588280.app927269.FileDownloader.broadcast.PROGRESS");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (sourceIntent != null) {
					intent.putExtras(sourceIntent.getExtras());
				}
				intent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev588280.app927269.extra.PROGRESS_BYTES", progressBytes);
				// This is whatever setTotalBytes last stored, or 0 if it was never called.
				intent.putExtra("com.mivorio.dev588280.app927269.extra.TOTAL_BYTES", totalBytes);
				lbm.sendBroadcast(intent);
			}

			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	/**
	 * Returns the target file on success, when overwrite is false and the file exists, or when no
	 * connection was opened. Returns null after broadcasting an error on I/O failure. An
	 * IllegalArgumentException for an unguessable name propagates to the caller.
	 */
	private File download(String srcURI, String dstPath, String accept, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent forwardExtras) {
		if (srcURI == null || dstPath == null) {
			return null;
		}

		File dstFile = new File(dstPath);
		// For a directory target, the name is guessed from the URL: a URL ending in /a/report.pdf
		// gives report.pdf inside that directory.
		if (dstFile.isDirectory()) {
			String fileName = URLUtil.guessFileName(srcURI, null, null);
			if (fileName == null) {
				throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
			}
			dstFile = new File(dstFile, fileName);
		}

		// An existing file is returned as it is, with no network access and no downloading
		// broadcast.
		if (!overwrite && dstFile.exists()) {
			return dstFile;
		}

		WifiManager.WifiLock wfl = null;
		try {
			WifiManager wfm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// The lock is not reference counted, so the single release in finally frees it however
			// many acquires happened.
			wfl = wfm.createWifiLock(WifiManager.WIFI_MODE_FULL, "AppMaker-FileDownloader");
			if (wfl != null) {
				wfl.setReferenceCounted(false);
				try {
					// A failed acquire is only logged, and the download goes ahead without the
					// lock.
					wfl.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			String dstPathReal = dstFile.getAbsolutePath();

			broadcastDownloading(srcURI, dstPathReal, forwardExtras);

			// The tracker gets its own copy of the forwarded intent and is kept in the field so
			// the cancel paths can flag it.
			progressTracker = new ProgressTracker(srcURI, new Intent(forwardExtras));
			if (srcURI == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			HttpURLConnection con = NetworkUtils.openConnection(srcURI, accept, null, 30000, 60000);
			if (con != null) {
				// A listed content type is turned into an IOException, so it is reported through
				// the error broadcast below.
				if (unacceptableMimeTypes != null && NetworkUtils.isContentTypeIn(con, unacceptableMimeTypes)) {
					con.disconnect();
					throw new FileNotFoundException("Unacceptable content-type.");
				} else {
					NetworkUtils.downloadToFile(con, dstFile, progressTracker);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();

			broadcastError(srcURI, e.getMessage(), forwardExtras);
			return null;
		} finally {
			// Releasing in finally frees the lock after success, an I/O error or an unchecked
			// exception.
			if (wfl != null && wfl.isHeld()) {
				wfl.release();
			}
		}

		return dstFile;
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent forwardExtras) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev588280.app927269.FileDownloader.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (forwardExtras != null) {
			intent.putExtras(forwardExtras.getExtras());
		}
		intent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev588280.app927269.extra.TO_PATH", toPath);
		lbm.sendBroadcast(intent);
	}
}
