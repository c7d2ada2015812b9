package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the UI thread and tells its listener whether it is gone.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	interface DeleteResultListener
	{
		void onResult(boolean success);
	}

	private final DeleteResultListener listener;

	FileDeleteTask(DeleteResultListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is used. The result is false also when the file was already missing.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		// Runs on the UI thread, so the listener may touch views.
		listener.onResult(success);
	}
}
