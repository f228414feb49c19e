/*
 * Sends each trace line to the Android log at verbose level under the tag "trc".
 */
package solredor.MobileVoip.logging;

import android.util.Log;

class LogcatTraceObserver implements TraceObserver {

	public LogcatTraceObserver() {
	}

	public void stop() {
	}

	@Override
	public void write(String msg) {
		Log.v("trc", msg);
	}

	@Override
	public void flush() {
	}

}
