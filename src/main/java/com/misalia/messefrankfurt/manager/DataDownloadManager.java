/*
 * Wraps the platform DownloadManager to enqueue file downloads, track their progress and react
 * when each one ends. downloadFile must run first: it obtains the system service, skips URLs
 * already pending or running, enqueues the request, registers a per-download completion receiver
 * and records the download id with its display name in a shared map. A single background thread
 * polls every recorded download each 100 ms while there are both running downloads and listeners,
 * reporting per-download and batch-wide percentages. The receiver takes finished or failed
 * downloads out of the map through the shared counters, notifies listeners and may open the
 * downloaded file.
 */
package com.misalia.messefrankfurt.manager;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.AudioGuide;
import com.misalia.messefrankfurt.model.Error;
import com.misalia.messefrankfurt.utils.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataDownloadManager {
	/**
	 * onProgress and completeProgress are called from the polling thread, onDownloadFinished and
	 * onDownloadFailed from the completion receiver; the tag is the display name given to
	 * downloadFile.
	 */
	public interface DataDownloadListener {
		public void onDownloadFinished(String tag);

		public void onProgress(String tag, int percentage);
		public void completeProgress(int percentage);
		public void onDownloadFailed(String reason);
	}

	/**
	 * Set only by downloadFile; openFile and the receiver do nothing while it is still null.
	 */
	private DownloadManager mDownloadManager;
	private List<DataDownloadListener> mDataDownloadListener;
	/**
	 * Counts downloads enqueued in the current batch; countDone resets it and mDownloadFinished to
	 * 0 once all of them are done.
	 */
	private int mDownloadCount = 0;
	private int mDownloadFinished = 0;

	/**
	 * Maps each DownloadManager id to the display name handed to listeners as the tag; an entry
	 * lives from enqueue until countDone.
	 */
	private final HashMap<Long, String> mRunningDownloads = new HashMap<Long, String>();
	/**
	 * Non-null while a polling thread exists, so startProgressThread does not start a second one;
	 * the thread clears it when it exits.
	 */
	private Thread progressThread;

	/**
	 * Returns the DownloadManager id, or -1 when a pending or running download already has the
	 * same URL string, in which case nothing is enqueued, counted or registered. uri is the local
	 * destination, and type decides in the receiver whether the file is opened afterwards.
	 */
	public long downloadFile(Uri fileUrl, String title, Uri uri,
			String displayName, String type, Context context) {

		mDownloadManager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(fileUrl);

		request.setTitle(title);
		request.setDestinationUri(uri);

		long downloadId = -1;
		// The duplicate check queries mDownloadManager, which is why the service is fetched first.
		if (!downloadAlreadyAdded(fileUrl.toString())) {
			downloadId = mDownloadManager.enqueue(request);

			// One receiver is registered per enqueued download; it unregisters itself after its
			// own download's broadcast.
			MyDownloadReceiver receiver = new MyDownloadReceiver(uri, downloadId, type);
			context.registerReceiver(receiver, new IntentFilter(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			mDownloadCount += 1;
			synchronized (mRunningDownloads) {
				mRunningDownloads.put(downloadId, displayName);
			}
			// Started after the map entry exists; otherwise the thread's isMonitorProgress check
			// would fail at once and it would exit.
			startProgressThread();
		}
		return downloadId;
	}

	// Checks whether the URL is already among the pending or running downloads
	private boolean downloadAlreadyAdded(String fileUrl) {
		// The status constants are bit flags, so OR-ing them matches both states.
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterByStatus(DownloadManager.STATUS_PENDING
				| DownloadManager.STATUS_RUNNING);

		Cursor c = mDownloadManager.query(query);
		while (c.moveToNext()) {
			String url = c.getString(c
					.getColumnIndex(DownloadManager.COLUMN_URI));
			// Only the exact stored URI string counts; the same file under a differently written
			// URL is not treated as a duplicate.
			if (url.equals(fileUrl)) {
				c.close();
				return true;
			}
		}
		c.close();
		return false;
	}

	public void openFile(Context context, long downloadId, Uri uri) {
		if (context == null || uri == null) {
			return;
		}

		if (mDownloadManager == null) {
			return;
		}

		String mimeType = mDownloadManager
				.getMimeTypeForDownloadedFile(downloadId);
		// The destination path goes through FileUtils.getFileProviderUri, and
		// FLAG_GRANT_READ_URI_PERMISSION passes read access on that URI to the viewer;
		// FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
		Uri fileUri = FileUtils.getFileProviderUri(context,new File(uri.getPath()));
        Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_NEW_TASK);

		// When DownloadManager reports no MIME type, the file is offered as a PDF.
		if (mimeType == null || mimeType.isEmpty()) {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(fileUri,"application/pdf");
		} else {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(fileUri,mimeType);
		}
		if (MesseFrankfurtApp.isIntentAvailable(context, intent))
			context.startActivity(intent);
		else
			Toast.makeText(context,
					context.getString(R.string.cant_open_file), Toast.LENGTH_SHORT)
					.show();
		return;
	}

	/**
	 * Duplicates are ignored. Starting the polling thread here lets progress resume for downloads
	 * already running, since the thread stops while no listener is registered.
	 */
	public void addDownloadListener(DataDownloadListener dataDownloadListener) {
		if (mDataDownloadListener == null) {
			mDataDownloadListener = new CopyOnWriteArrayList<DataDownloadManager.DataDownloadListener>();
		}
		if (!mDataDownloadListener.contains(dataDownloadListener)) {
			mDataDownloadListener.add(dataDownloadListener);
			startProgressThread();
		}
	}

	public void removeDownloadListener(
			DataDownloadListener dataDownloadListener) {
		if (mDataDownloadListener != null)
			mDataDownloadListener.remove(dataDownloadListener);
	}

	public boolean isMonitorProgress() {
		if (mRunningDownloads.size() > 0 && mDataDownloadListener != null
				&& mDataDownloadListener.size() > 0)
			return true;
		return false;
	}

	/**
	 * Returns 0 to 100 from bytes downloaded over total size, or -1 when the row is gone, the
	 * total size is not yet known (0 or less), or the status is failed. Example: 2,500,000 of
	 * 10,000,000 bytes gives 25.
	 */
	private int getDownloadProgress(long downloadId) {

		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		Cursor cursor = mDownloadManager.query(query);
		int progress = -1;
		int status = DownloadManager.STATUS_FAILED;

		if (cursor != null) {
			// A cancelled download has no row any more.
			if (!cursor.moveToFirst()) {
				cursor.close();
				return -1;
			}

			status = cursor.getInt(cursor
					.getColumnIndex(DownloadManager.COLUMN_STATUS));
			// Read into floats so the division yields a fraction instead of integer 0.
			float bytes_downloaded = cursor.getInt(cursor
					.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
			float bytes_total = cursor.getInt(cursor
					.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
			if (bytes_total > 0) {
				progress = (int) ((bytes_downloaded / bytes_total) * 100);
			}
			cursor.close();
		}

		if (status != DownloadManager.STATUS_FAILED) {
			return progress;
		}

		return -1;
	}

	/**
	 * Listeners are notified before countDone, because countDone removes the map entry that
	 * supplies the tag.
	 */
	private void onDownloadFinished(long downloadId) {
		if (mDataDownloadListener != null) {
			for (DataDownloadListener dataDownloadListener : mDataDownloadListener)
				dataDownloadListener.onDownloadFinished(mRunningDownloads
						.get(downloadId));
		}
		countDone(downloadId);
	}

	/**
	 * A finished or failed download leaves the running ones and counts as done.
	 */
	private void countDone(long downloadId) {
		synchronized (mRunningDownloads) {
			mRunningDownloads.remove(downloadId);
			mDownloadFinished += 1;
			// The counters reset only after every counted download has finished or failed, so the
			// overall percentage starts again from 0 for the next batch.
			if (mDownloadCount == mDownloadFinished
					&& mRunningDownloads.isEmpty()) {
				mDownloadCount = 0;
				mDownloadFinished = 0;
			}
		}
	}

	private void onProgress(long downloadId, int percentage) {
		if (mDataDownloadListener != null) {
			for (DataDownloadListener dataDownloadListener : mDataDownloadListener)
				dataDownloadListener.onProgress(
						mRunningDownloads.get(downloadId), percentage);
		}

	}
	
	private void completeProgress(int percentage) {
		if (mDataDownloadListener != null) {
			for (DataDownloadListener dataDownloadListener : mDataDownloadListener)
				dataDownloadListener.completeProgress(percentage);
		}
	}

	private void startProgressThread() {
		if (progressThread != null) {
			return;
		}

		progressThread = new Thread(new Runnable() {
			public void run() {
				while (isMonitorProgress()) {
					
					synchronized (mRunningDownloads) {
						int count = mRunningDownloads.size();
						if (count > 0 && mDownloadCount > 0) {
							// Downloads already done each contribute a full 100/mDownloadCount,
							// then each running one adds its own share. Example: 3 counted, 2
							// running at 50%: (1*100)/3 = 33, plus 50/3 = 16 twice, giving 65. A
							// progress of -1 divides to 0 once more than one download is counted.
							int completeProgress = ((mDownloadCount - count) * 100) / mDownloadCount;
							for (Long downloadId : mRunningDownloads.keySet()) {
								completeProgress += (getDownloadProgress(downloadId)) / mDownloadCount;
								onProgress(downloadId,
										getDownloadProgress(downloadId));
							}
							// With one download the overall figure equals that download's own
							// progress, so only batches of two or more report it.
							if (mDownloadCount > 1)
								completeProgress(completeProgress);
						}						
					}

					try {
						// 0,1 seconds
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
				// Sent when the loop ends, whether the downloads are done or the last listener was
				// removed; clearing progressThread lets the next downloadFile or
				// addDownloadListener start a new thread.
				completeProgress(100);
				progressThread = null;
			}
		});
		progressThread.start();
	}
	
	/**
	 * Any code other than Error.SERVER_TIMEOUT maps to the generic server-error string; returns
	 * null without a context.
	 */
	public static String getStringForErrorCode(Context context, int errorCode) {
		if (context == null)
			return null;

		String errorString = context.getString(R.string.response_server_error);				
		if (errorCode == Error.SERVER_TIMEOUT)
			errorString = context.getString(R.string.response_server_error_timeout);

		return errorString;
	}

	private class MyDownloadReceiver extends BroadcastReceiver {

		private Uri mUri;
		private long mDownloadId;
		private String mType;
		
		public MyDownloadReceiver(Uri uri, long downloadId, String type) {
			mUri = uri;
			mDownloadId = downloadId;
			mType = type;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every completion broadcast reaches every registered receiver, so each ignores other
			// ids and stays registered for its own.
			if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0) != mDownloadId)
				return;
			String action = intent.getAction();
			if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
					&& mDownloadManager != null) {

				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(mDownloadId);
				Cursor c = mDownloadManager.query(query);
				if (c != null && c.moveToFirst()) {
					int status = c.getInt(c
							.getColumnIndex(DownloadManager.COLUMN_STATUS));
					if (status == DownloadManager.STATUS_SUCCESSFUL) {
						long downloadId = intent.getLongExtra(
								DownloadManager.EXTRA_DOWNLOAD_ID, 0);

						// A missing entry means the download was already counted, so it is neither
						// counted nor opened again.
						if (mRunningDownloads.containsKey(downloadId)) {
							onDownloadFinished(downloadId);
							// Audio-guide downloads and null destinations are neither checked nor
							// opened; "reserve_download" files are checked for existence but not
							// opened. A file missing despite success is reported and removed from
							// DownloadManager.
							if (mType != null && !mType.equals(AudioGuide.TAG) && mUri != null) {
								if (new File(mUri.getPath()).exists()) {
									if (!mType.equals("reserve_download")) {
										openFile(context, downloadId, mUri);
									}

								}
								else {
									Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
									mDownloadManager.remove(downloadId);
								}
								mUri = null;
							}
						}
					} else {
						int errorCode = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
						String error = getStringForErrorCode(context, errorCode);
						// Counted as done, so the polling ends and the counters reset.
						countDone(mDownloadId);
						if (mDataDownloadListener != null) {
							for (DataDownloadListener dataDownloadListener : mDataDownloadListener)
								dataDownloadListener.onDownloadFailed(error);
						}
						Log.i("DownloadFail", "Status Code: "+errorCode);
					}
				}
			}
			// Reached for this receiver's own id whether the download succeeded, failed or its row
			// is missing, so each receiver handles one completion.
			context.unregisterReceiver(this);
		}
	}

}
