/*
 * Combines the uploads of several files into one progress stream for a parent monitor. The
 * constructor sums the chunk count of each file. The first startUpload passes that total up, and
 * each chunkUploaded passes the running count. uploadDone passes completion up when the last file
 * finishes, when the parent reports cancellation, or on a failed response. Cancellation is read
 * from the parent on each check.
 */
package com.telralia.comms;

import com.telralia.util.BDRC_Utility;

import java.io.File;
import java.util.List;

public class MultiFileUploadMonitor implements BDRC_UploadMonitorInterface {

	private long totalNumberOfChunksToBeUploaded = 0;
	
	private int currentNumberOfChunksUploaded = 0;
	
	private int currentFilesUploading = 0;
	
	private int numberOfFilesToUpload = 0;
	
	private BDRC_UploadMonitorInterface parentUploadMonitor;
	
	private boolean isCancelled = false;
	
	
	public MultiFileUploadMonitor(
			List<File> filesListToUpload, BDRC_UploadMonitorInterface uploadMonitor){
	
		// A null list counts as no files, which gives a total of 0 chunks.
		this.numberOfFilesToUpload = (( null == filesListToUpload ) ? 0 : filesListToUpload.size());

		for(int i = 0; i < this.numberOfFilesToUpload; i++){
			File file = filesListToUpload.get(i);
			
			this.totalNumberOfChunksToBeUploaded += BDRC_Utility.getNumberOfUploadChunks(file);
		}
		
		this.parentUploadMonitor = uploadMonitor;		
	}
	

	public long getTotalNumberOfChunksToBeUploaded() {
		return totalNumberOfChunksToBeUploaded;
	}
	

	public long getCurrentFilesUploading() {
		return this.currentFilesUploading;
	}
	

	/**
	 * startUpload - on the first file started, notifies the parent monitor
	 * with the total number of chunks of all files
	 * @param numUploadChunks
	 */
	@Override
	public void startUpload(long numUploadChunks) {
		// Only the first call reaches the parent, and it carries the total for all files. For
		// example, files of 2, 3 and 5 chunks give startUpload(10). The per-file argument is not
		// used.
		if(currentFilesUploading == 0){
			this.parentUploadMonitor.startUpload(this.totalNumberOfChunksToBeUploaded);
		}
		currentFilesUploading++;
	}


	/**
	 * chunkUploaded - tracks how many chunks have been uploaded
	 * overall for the active list of files
	 * @param chunksNum
	 */
	@Override
	public void chunkUploaded(int chunksNum) {
		// The parent receives the running count across all files, 1 to 10 in that example, rather
		// than the chunk number within one file.
		currentNumberOfChunksUploaded++;
		parentUploadMonitor.chunkUploaded(currentNumberOfChunksUploaded);		
	}
	

	@Override
	public void uploadDone(BDRC_Response resp) {
		
		this.numberOfFilesToUpload--;

		this.isCancelled = parentUploadMonitor.isCancelled();
		
		// Each finished file lowers the remaining count. With three files, the parent hears of
		// completion after the third, unless cancellation or a failed response forwards it sooner.
		if(this.numberOfFilesToUpload == 0 || this.isCancelled || !resp.success){
			parentUploadMonitor.uploadDone(resp);
		}				
	}


	@Override
	public boolean isCancelled() {
		
		this.isCancelled = this.parentUploadMonitor.isCancelled();
		
		return this.isCancelled;
	}

}
