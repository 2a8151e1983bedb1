package com.telralia.comms;

import com.telralia.model.BDRC_File;
import com.telralia.util.BDRC_Utility;

import java.util.List;

/**
 * Combines the downloads of several files into one progress stream for a parent monitor: one start
 * call, a running chunk count, and one done call.
 */
public class MultiFileDownloadMonitor implements BDRC_DownloadMonitorInterface {

	private long totalNumberOfChunksToBeDownloaded = 0;
	
	private int currentNumberOfChunksDownloaded = 0;
	
	private int currentFilesDownloading = 0;
	
	private int numberOfFilesToDownload = 0;
	
	private BDRC_DownloadMonitorInterface parentDownloadMonitor;
	
	private boolean isCancelled = false;
	
	
	public MultiFileDownloadMonitor(
			List<BDRC_File> filesListToDownload, BDRC_DownloadMonitorInterface downloadMonitor){
	
		this.numberOfFilesToDownload = filesListToDownload.size();
		this.totalNumberOfChunksToBeDownloaded = BDRC_Utility.getNumberOfDownloadChunks(filesListToDownload);
		
		this.parentDownloadMonitor = downloadMonitor;
		
	}
	
	
	/**
	 * startDownloads - on the first file started, notifies the parent monitor
	 * with the total number of chunks of all files
	 * @param numDownloadChunks
	 */
	@Override
	public void startDownloads(long numDownloadChunks) {
		// Only the first file's start reaches the parent, and it carries the total for all files
		// instead of this file's numDownloadChunks.
		if(currentFilesDownloading == 0){
			parentDownloadMonitor.startDownloads(this.totalNumberOfChunksToBeDownloaded);
		}
		currentFilesDownloading++;
	}


	/**
	 * fileChunkDownloaded - tracks how many chunks have been downloaded
	 * overall for the active list of files
	 * @param fileChunkNum
	 */
	@Override
	public void fileChunkDownloaded(int fileChunkNum) {
		currentNumberOfChunksDownloaded++;
		// Passes the running total over all files rather than fileChunkNum, so the parent sees
		// steady progress across files.
		parentDownloadMonitor.fileChunkDownloaded(currentNumberOfChunksDownloaded);		
	}
	

	@Override
	public void downloadsDone() {
		
		this.numberOfFilesToDownload--;

		this.isCancelled = parentDownloadMonitor.isCancelled();
		
		// Done is forwarded once the last file ends, or on a cancelled check. After a cancel,
		// every later file end forwards it again, so the parent may get it more than once. With an
		// empty list the first call takes the count to -1 and never forwards.
		if(this.numberOfFilesToDownload == 0 || this.isCancelled){
			parentDownloadMonitor.downloadsDone();
		}				
	}


	@Override
	public boolean isCancelled() {
		
		this.isCancelled = parentDownloadMonitor.isCancelled();
		
		return this.isCancelled;
	}

}
