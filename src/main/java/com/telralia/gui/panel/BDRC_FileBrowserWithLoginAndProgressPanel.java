package com.telralia.gui.panel;

import com.telralia.comms.BDRC_DownloadMonitorInterface;
import com.telralia.comms.BDRC_Response;
import com.telralia.comms.BDRC_UploadMonitorInterface;
import com.telralia.gui.BDRC_FileBrowserWithLoginInterface;

/**
 * Type of BDRC_FileBrowserWithLoginPanel that includes a built-in Progress Panel that shows during operations.
 *
 */
public class BDRC_FileBrowserWithLoginAndProgressPanel extends BDRC_FileBrowserWithLoginPanel 
		implements BDRC_UploadMonitorInterface, BDRC_DownloadMonitorInterface {
	
	/**
	 * Panel used for progress display
	 */
	public BDRC_ProgressPanel 	progressPanel;
	
	/**
	 * Whether the progress panel is separate from the browser/login panels
	 */
	public boolean 	separateProgressPanel = false;
	
	/**
	 * Create a <code>BDRC_FileBrowserWithLoginAndProgressPanel</code> attached to the given Browser interface.
	 * @param browser - interface for this objects attribute/method requirements
	 */
	public BDRC_FileBrowserWithLoginAndProgressPanel(BDRC_FileBrowserWithLoginInterface browser) {
		super(browser);
		// Created after super() so it is added below the login and browsing panels in the vertical
		// BoxLayout.
		this.progressPanel 	= new BDRC_ProgressPanel(browser);
		this.progressPanel.setVisible(false);
		add(this.progressPanel);
	}
	
	/**
	 * Sets the login/browser panel visibilities and hides the progress panel.
	 */
    @Override
    public void setPanelVisibilities() {
    	super.setPanelVisibilities();
    	// The super constructor calls this method before progressPanel is assigned, so the field
    	// is still null on that first call.
    	if (this.progressPanel != null) {
    		this.progressPanel.setVisible(false);
    	}
    }
    
	/**
	 * Customize (or set) the progress panel label
	 * @param title - text to display in the panel label
	 */
    public void updateProgressPanelTitle(String title) {
        this.progressPanel.updateTitle(title);
    }
	
	//////////////////////////////////////////////////////////////////////
	// BDRC_UploadMonitorInterface implementation
	//////////////////////////////////////////////////////////////////////

	/**
	 * Called to initiate an upload with the given number of chunks; shows the progress panel.
	 *
	 * @param numChunks number of chunks to be transferred.
	 */
    @Override
	public void startUpload(final long numChunks) {
    	this.progressPanel.startUpload(numChunks);
    	this.progressPanel.setVisible(true);
    	// With a separate progress panel the browser is hidden so only the progress display
    	// occupies the space; uploadDone restores it.
    	if (this.separateProgressPanel) {
        	this.browsingPanel.setVisible(false);
    	}
    	repaint();
    }

	/**
	 * Called after a chunk has been transfered, when this is called the progress bar will be updated.
	 *
	 * @param chunkNum the index of chunk in the payload, starting with 0.
	 *
	 */
    @Override
    public void chunkUploaded(final int chunkNum) {
    	this.progressPanel.chunkUploaded(chunkNum);
    	repaint();
    }
    
	/**
	 * Called to notify that the upload is now complete and the progress bar can be hidden.
	 *
	 * @param response The response to the upload.
	 */
    @Override
    public void uploadDone(final BDRC_Response response) {
    	this.progressPanel.uploadDone(response);
    	this.progressPanel.setVisible(false);
    	// Mirrors startUpload: the browser is only shown again if it was hidden when the transfer
    	// started.
    	if (this.separateProgressPanel) {
        	this.browsingPanel.setVisible(true);
    	}
    	repaint();
    }
    
	/**
	 * Allows for cancellation of the transfer during the iterations of the chunks.
	 *
	 * @return boolean flag to communicate that the transfer has been cancelled.
	 */
    @Override
    public boolean isCancelled() {
    	// Polled between chunks; the answer comes only from the progress panel's cancel state.
    	return this.progressPanel.isCancelled();
    }

	//////////////////////////////////////////////////////////////////////
	// BDRC_DownloadMonitorInterface implementation
	//////////////////////////////////////////////////////////////////////

	/**
	 * Called to initiate a download of the parent archive with the given number of chunks it consist of.
	 *
	 * @param numDownloadChunks number of chunks to be downloaded
	 */
	@Override
	public void startDownloads(long numDownloadChunks) {
		// Downloads reuse the upload progress path, so the panel shows, updates and hides the same
		// way for both directions.
		startUpload(numDownloadChunks);
	}

	/**
	 * Called after a chunk of a file has been stored, when this is called the progress bar will be updated.
	 *
	 * @param fileChunkNum the index of chunk in the chunked file, starting with 0.
	 */
	@Override
	public void fileChunkDownloaded(int fileChunkNum) {
		chunkUploaded(fileChunkNum);
	}

	/**
	 * Called to notify that the downloading has completed, and the hosting dialog's progress bar can be hidden.
	 */
	@Override
	public void downloadsDone() {
		// Downloads give no server response, so a 200 with an empty body is passed to complete the
		// shared upload path.
		BDRC_Response response = new BDRC_Response(BDRC_Response.SUCCESS, "");
		uploadDone(response);
	}
	
	/**
	 * Passes the flag straight to the progress panel; progressPanel is always set by the
	 * constructor, so this never sees null.
	 */
	public void showProgressPanelPercentRemaining(boolean show) {
		this.progressPanel.showPercentRemaining(show);
	}

	
}
