/*
 * Callback that receives a download's new state as an integer.
 */
package com.neusoft.neuchild.series.syhb.utils;

public interface DownloadStateChangeListener {
	
	public void downloadStateChange(int downloadState);

}
