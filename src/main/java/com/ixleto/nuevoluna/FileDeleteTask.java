package com.ixleto.nuevoluna;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file off the main thread and reports the result on it. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface DeleteCallback {
		void onDeleteResult(boolean succeeded);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used. The result is false when the file is absent or cannot be
		// deleted.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean succeeded) {
		// This runs on the main thread.
		callback.onDeleteResult(succeeded);
	}
}
