/*
 * Runs run() on the main thread after a delay, and cancel() removes a pending run and marks the
 * task so nothing it posts runs again.
 */
package com.telvolio.webapp.utils;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class CancellableHandlerTask {
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Message code 1 is the only one this task posts. The cancelled flag is never reset,
			// so a postDelayed call made after cancel() still queues a message, but run() is never
			// called for it.
			if (msg.what == 1 && !cancelled)
				run();
		}
	};

	private boolean cancelled;
	public final synchronized void cancel(){
		this.cancelled = true;
		this.handler.removeMessages(1);
	}

	public final synchronized void postDelayed(long delayMillis){
		this.handler.sendEmptyMessageDelayed(1, delayMillis);
	}

	public abstract void run();
}
