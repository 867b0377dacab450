package com.alvonor.foldergrid.sync;

/**
 * Receives sync events; the arguments are status and warning messages or counts.
 */
public interface  EventListener {
	
	void updateStatusAsync(final String message);
	
	void updateStatistics(final int folderCount, final int fileCount, final int actionCount);
	
	void publishWarning(final String message);
	
	void publishModalWarning(final String message);
	
	void publishUploadProgress(final int progress);
	
	void displayIssue();
	
	void displayNoIssues();
}
