package com.telvolio.webapp.utils;

import android.annotation.SuppressLint;
import android.os.Handler;

public abstract class CancellableHandlerTask {
	@SuppressLint("HandlerLeak")
	private Handler handler;

	private boolean cancelled;
	public final synchronized void cancel(){
		this.cancelled = true;
		this.handler.removeMessages(1);
	}
}
