package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the UI thread and reports whether it is gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

	public interface Callback {
		void onResult(boolean success);
	}

	private final Callback callback;

	public DeleteFileTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		File file = new File(paths[0]);
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onResult(success);
	}
}
