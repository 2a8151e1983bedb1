/*
 * Declares callbacks for reporting download progress, namely a total size at the start, a running
 * chunk count and completion, plus a cancellation query.
 */
package com.telralia.comms;

public interface BDRC_DownloadMonitorInterface {
    public void startDownloads(long totalDownloadSize);
    public void fileChunkDownloaded(int downloadCount);
    public void downloadsDone();
    public boolean isCancelled();
}
