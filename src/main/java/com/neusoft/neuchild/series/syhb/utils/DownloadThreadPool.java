/*
 * Shares one fixed pool of two threads, so at most two submitted tasks run at once and later ones
 * wait in the queue.
 */
package com.neusoft.neuchild.series.syhb.utils;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadThreadPool {

	private ExecutorService mThreadPool;
	private static final int MAX_THREAD = 2;

	private DownloadThreadPool(Context context) {
		mThreadPool = Executors.newFixedThreadPool(MAX_THREAD);
	}

	private static DownloadThreadPool mInstance = null;

	/**
	 * Creates the pool on the first call and returns the same instance after that.
	 */
	public static DownloadThreadPool getInstance(Context context) {
		if (null == mInstance) {
			mInstance = new DownloadThreadPool(context);
		}

		return mInstance;
	}

	/**
	 * 执行线程 
	 * 最多执行MAX_THREAD个 多余的等待现有的执行完了才执行
	 * 
	 * @param runnable
	 *            线程
	 */
	public void execute(Runnable runnable) {
		mThreadPool.execute(runnable);
	}

}
