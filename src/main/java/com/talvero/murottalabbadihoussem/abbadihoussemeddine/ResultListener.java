package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

/**
 * Reads the tags of one track off the UI thread and reports them to its callback.
 */
final class ResultListener extends Thread {
	interface Callback {
		void onResult(ResultData track);

		void onStatus(String message, int cause);
	}

	private final String source;
	private final Callback callback;

	ResultListener(String source, Callback callback) {
		this.source = source;
		this.callback = callback;
	}

	@Override
	public void run() {
		ResultData result;
		try {
			result = new ResultData(source, PlaylistInfo.read(source));
		} catch (Exception e) {
			// Cause -1 marks a failed read. onResult still follows, with null.
			callback.onStatus(e.getMessage(), -1);
			result = null;
		}
		// Called on this worker thread, not on the UI thread.
		callback.onResult(result);
	}
}
