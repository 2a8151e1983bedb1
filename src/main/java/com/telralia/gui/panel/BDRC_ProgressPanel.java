/*
 * Shows the progress of a chunked upload or download as a painted bar, a percentage line with an
 * optional time estimate, a title and a Cancel button. The transfer code calls startUpload or
 * startDownloads, then chunkUploaded or fileChunkDownloaded once per chunk, then uploadDone or
 * downloadsDone. The download methods forward to the upload ones, so both kinds share the same
 * counters and timing fields. The dialog state decides whether the title, text row and Cancel
 * button are added. Cancel only sets a flag; the transfer must poll isCancelled to stop.
 */
package com.telralia.gui.panel;

import com.telralia.BDRC_DialogState;
import com.telralia.comms.BDRC_DownloadMonitorInterface;
import com.telralia.comms.BDRC_Response;
import com.telralia.comms.BDRC_UploadMonitorInterface;
import com.telralia.gui.BDRC_BrowserUtility;
import com.telralia.gui.BDRC_FileBrowserWithLoginInterface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

//GUI panel for showing the status of an Upload
//must be notified about upload status by the uploader object and then diplays the status
public class BDRC_ProgressPanel extends JPanel implements BDRC_UploadMonitorInterface, BDRC_DownloadMonitorInterface {

	/**
	 * Set by the Cancel button and never cleared here; startUpload re-enables the button only
	 * while it is false.
	 */
	private boolean doCancel = false;
	private JLabel messageLabel;
	private JLabel titleLabel;
	private JButton cancelButton;
	/**
	 * Total chunk count; zero or less leaves the bar unpainted.
	 */
	private long totalNum = 0;
	/**
	 * Latest chunk number reported, used as the count of completed chunks.
	 */
	private int currentNum = 0;
	private int progressBarHeight = 30;
	private Color progressBarColor = Color.green;
	/**
	 * Time in milliseconds of the last start or chunk report.
	 */
	private long timeOfLastChunk	= -1L;
	/**
	 * Milliseconds summed over chunk reports, the basis of the time estimate.
	 */
	private long sumOfChunkTimes			= 0L;
	private boolean showEstimatedTime = false;
	private boolean showPercentRemaining = true;

	private BDRC_DialogState dialogState;
	
	//-----------------------------------------------------------------------------------
	public BDRC_ProgressPanel(BDRC_FileBrowserWithLoginInterface browser) {
		// The dialog state must be non-null, because init queries it.
		this.dialogState = browser.getDialogState();
		init();
	}

	//-----------------------------------------------------------------------------------
	public BDRC_ProgressPanel(BDRC_FileBrowserWithLoginInterface browser, Color c, int h) {
		this.dialogState = browser.getDialogState();
		progressBarColor = c;
		progressBarHeight = h;
		init();
	}
	//-----------------------------------------------------------------------------------
	public void updateTitle(String s) {
		titleLabel.setText(s);
	}
	
	//-----------------------------------------------------------------------------------
	public void showEstimatedTime(boolean b) {
		showEstimatedTime = b;
	}
	
	//-----------------------------------------------------------------------------------
	public void showPercentRemaining(boolean b) {
		showPercentRemaining = b;
	}
	
	//-----------------------------------------------------------------------------------
	private void init() {

		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		titleLabel = new JLabel();
		titleLabel.setFont(BDRC_BrowserUtility.textFont);
	
		JComponent titleRow = BDRC_BrowserUtility.makeHBox(Box.createHorizontalGlue(), titleLabel,Box.createHorizontalGlue() );
		
		// The title row is added only when progress text is shown, but the label is always created
		// so updateTitle still works.
		if (dialogState.showProgressText()) {
			this.add(titleRow);
		}
		JPanel progressBarPanel = makeProgressBarPanel();	
		JComponent topRow = BDRC_BrowserUtility.makeHBox(Box.createHorizontalGlue(), progressBarPanel, Box.createHorizontalGlue());
		
		
		this.add(topRow);
		this.add(Box.createVerticalStrut(3));
		
		messageLabel = new JLabel();
		messageLabel.setFont(BDRC_BrowserUtility.textFont);
	
		JComponent midRow = BDRC_BrowserUtility.makeHBox(Box.createHorizontalGlue(), messageLabel,Box.createHorizontalGlue() );
		if (dialogState.showProgressText()) {
			this.add(midRow);
		}
		this.add(Box.createVerticalStrut(3));
		
		cancelButton = makeCancelButton();
		
		JComponent botRow = BDRC_BrowserUtility.makeHBox(Box.createHorizontalGlue(), cancelButton, Box.createHorizontalGlue() );
		if (dialogState.showCancelButton()) {
			this.add(botRow);
		}
	
		this.add(Box.createVerticalStrut(3));
	}
	
	//-----------------------------------------------------------------------------------
	private JButton makeCancelButton() {
		// Final so the listener can disable the same button after one click.
		final JButton button = BDRC_BrowserUtility.createButtonExtra("Cancel");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doCancel = true;
				button.setEnabled(false);
			}
		});
		
		return button;
	}
	
	//BDRC_UploadMonitorInterface
	//-----------------------------------------------------------------------------------
	public void startUpload(long numChunks) {
		// Resets the counters and the clock for a new transfer.
		totalNum = numChunks;
		currentNum = 0;
		sumOfChunkTimes = 0;
		timeOfLastChunk = System.currentTimeMillis();
		messageLabel.setText(" ");
		titleLabel.setText(" ");
		cancelButton.setEnabled(!doCancel);		
		repaint();
	}
	
	//-----------------------------------------------------------------------------------
	public void chunkUploaded(int chunkNum) {
		currentNum = chunkNum;
	
		// Example: chunk 50 of 200 gives 25%, shown as "75% Remaining". Chunk 199 of 200 gives
		// 99.5, clamped to 99, shown as "1% Remaining". A total of 0 gives 100, which is also
		// clamped to 99.
		double percent = ((totalNum == 0) ? 1.0 : ((double)currentNum / (double)totalNum))*100.0;
		if (percent >= 99) {
			// never show 100% before uploadDone is called
			percent = 99;
		}
		
		String suffix = showPercentRemaining ? "% Remaining" : "% Done";
		if (showPercentRemaining) {
			percent = 100 - percent;
		}
		String msg =  String.format("%.0f", percent) + suffix;
		
		// The estimate is taken before this chunk's time is added, so it uses the timings up to
		// the previous report.
		String timeLeft = calculateTimeLeft();
		timeLeft = timeLeft.isEmpty() ? timeLeft : " ("+timeLeft+")";
		messageLabel.setText(msg+timeLeft);
		
		// Time since the previous report is added to the running total, and the clock restarts.
		long delta = System.currentTimeMillis() - timeOfLastChunk;
		sumOfChunkTimes += delta;
		timeOfLastChunk = System.currentTimeMillis();
		
	
		repaint();
	}
	
	//-----------------------------------------------------------------------------------
	private String calculateTimeLeft() {
		String msg = ""; 
		
		// Empty unless estimates are enabled and at least 4 chunks have been reported, so early
		// averages are never shown.
		if (!showEstimatedTime || (currentNum < 4)) {
			return msg;
		}
		
		// Example: 8000 ms over 4 chunks averages 2000 ms. With 100 chunks in total, 96 remain,
		// which is 192 s, so minLeft is 3 and the text is "3 minutes remaining".
		double avg = (double)sumOfChunkTimes/(double)currentNum;	
		double secLeft = (avg * (double)(totalNum-currentNum))/1000.0;
		
		int minLeft = (int) (secLeft/ 60.0);
		if (minLeft > 0) {
			if (minLeft == 1) {
				msg = "about a minute remaining";
			} else {
				msg ="" + minLeft+" minutes remaining";
			}
		} else {
			// Under a minute, more than 30 s reads "less than a minute remaining"; anything else
			// reads "almost done".
			if (secLeft > 30.0) {
				msg = "less than a minute remaining";
			} else {
				msg = "almost done";
			}
		}
		return msg;
	}
	
	//-----------------------------------------------------------------------------------
	public void uploadDone(BDRC_Response response) {
		// Setting totalNum to 0 makes the bar paint empty; the response is not read.
		totalNum = 0;
		currentNum = 0;
		messageLabel.setText(" ");
		titleLabel.setText(" ");
		cancelButton.setEnabled(false);
		repaint();
	}
	
	//-----------------------------------------------------------------------------------
	public boolean isCancelled()  {
		return doCancel;
	}
	
	//-----------------------------------------------------------------------------------
	private JPanel makeProgressBarPanel() {
		JPanel result = new JPanel() {
			public void paint(Graphics g) {
	          super.paint(g);
	          
	          // Nothing is drawn before a transfer starts or after it ends.
	          if (totalNum <= 0) return;
	          
	          int w = this.getWidth();
	          int h = this.getHeight();
	          
	          // Example: 50 of 200 chunks at width 400 gives 100, so a 99-pixel-wide fill starts
	          // at x=1 inside the border.
	          double scaled = ((double)currentNum / (double)totalNum)*w;
	          
	          g.setColor(progressBarColor);
	          g.fillRect(1, 1, (int)scaled-1, h-2);
			}
		};
		
		result.setBorder(BorderFactory.createLineBorder(Color.blue));
		Dimension dim = new Dimension(400, progressBarHeight);
		// Fixed at 400 wide and the configured height.
		BDRC_BrowserUtility.setSizes(result, dim);
		
		return result;
	}
		
	// BDRC_DownloadMonitorInterface interface
	
	//-----------------------------------------------------------------------------------
	public void startDownloads(long numDownloadChunks) {
		startUpload(numDownloadChunks);
	}
	
	//-----------------------------------------------------------------------------------
	public void fileChunkDownloaded(int fileChunkNum) {
		chunkUploaded(fileChunkNum);
	}
	
	//-----------------------------------------------------------------------------------
	public void downloadsDone() {
		// Builds a success response only so that uploadDone can be reused.
		BDRC_Response response = new BDRC_Response(BDRC_Response.SUCCESS, "");
		uploadDone(response);
	}
}
