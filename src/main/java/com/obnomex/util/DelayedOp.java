/*
 * Runs runOp once after a delay, scheduled as soon as the object is constructed. On the UI path a
 * main-looper Handler posts it; otherwise a new thread sleeps for the delay and then runs it.
 * Exceptions from runOp are swallowed.
 */
package com.obnomex.util;

import android.os.Handler;
import android.os.Looper;

public abstract class DelayedOp implements Runnable{
	
	/**
	 * Milliseconds, as both postDelayed and Thread.sleep take it.
	 */
	protected final int mDelay;
	protected final boolean mUiThread;
	
	public DelayedOp(int delay, boolean uiThread){
		mDelay = delay;
		mUiThread = uiThread;
		if (uiThread){
			new Handler(Looper.getMainLooper()).postDelayed(this, mDelay);
		}else{
			new Thread(this).start();
		}
	}
	
	public abstract void runOp();

	@Override
	public final void run() {
		if (!mUiThread){
			// An interrupted sleep is ignored and the op still runs, only earlier.
			try{ Thread.sleep(mDelay); }catch(Throwable t){}
		}
		try{ runOp(); }catch(Throwable t){}
	}
}
