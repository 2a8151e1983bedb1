/*
 * Progress callbacks for an upload: start, each chunk, completion, and a cancellation check.
 */
package com.telralia.comms;

public interface BDRC_UploadMonitorInterface { 	

	public void startUpload(long totalBytesToBeUploaded);
	public void chunkUploaded(int chunkNumber); 
	public void uploadDone(BDRC_Response response);
	public boolean isCancelled();

}
