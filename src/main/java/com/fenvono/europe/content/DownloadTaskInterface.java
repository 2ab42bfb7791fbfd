/*
 * Callback interface through which a caller is told that a download task has finished.
 */
package com.fenvono.europe.content;

public interface DownloadTaskInterface {
	void onDownloadTaskDone();
}
