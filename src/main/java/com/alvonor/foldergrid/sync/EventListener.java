package com.alvonor.foldergrid.sync;

/**
 * Receives sync events; the arguments are UI component ids or counts.
 */
public interface  EventListener {
	
	void updateStatusAsync(final String uiComponentId);
	
	void updateStatistics(final int totalTransfers, final int uploadQueue, final int downloadQueue);
	
	void publishWarning(final String uiComponentId);
	
	void publishModalWarning(final String uiComponentId);
	
	void publishUploadProgress(final int progress);
	
	void displayIssue();
	
	void displayNoIssues();
}
