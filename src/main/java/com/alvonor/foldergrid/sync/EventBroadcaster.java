/*
 * Callbacks for publishing upload progress percentages, status text, statistics and warnings, plus
 * registering an EventListener.
 */
package com.alvonor.foldergrid.sync;

public interface  EventBroadcaster {
 
	public abstract void publishUploadProgress(final int progress);
	
	void publishStatus(final String message);
	
	public abstract void publishStatistics();
	
	void publishWarning(final String message);
	
	public abstract void registerSweeperListener(EventListener listener);
}
