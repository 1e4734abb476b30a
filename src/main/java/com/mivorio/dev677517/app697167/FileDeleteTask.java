/*
 * Runs File.delete on each path in the background and passes the combined result to an optional
 * callback on the UI thread.
 */
package com.mivorio.dev677517.app697167;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the UI thread and reports on the UI thread whether all were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface FileDeleteCallback {
		void onDeleteResult(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean result = true;
		for (String path : paths)
			result &= new File(path).delete();
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (callback != null)
			callback.onDeleteResult(result);
	}
}
