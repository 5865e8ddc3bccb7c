/*
 * Thread holding a volatile cancel flag that stopThread raises and isCancel reports.
 */
package com.neusoft.neuchild.series.syhb.common;

public class SafeThread extends Thread {
	
	private volatile boolean mIsCancel = false;
	
	public boolean isCancel() {
		return mIsCancel;
	}
	
	public void stopThread() {
		mIsCancel = true;
	}

}
