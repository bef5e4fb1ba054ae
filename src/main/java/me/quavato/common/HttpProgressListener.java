/*
 * The set calls carry transfer state out to the listener, and isRunning lets the transferring side
 * read state back.
 */
package me.quavato.common;

/**
 * Progress callbacks that HttpClient drives while it transfers a response.
 */
public interface HttpProgressListener {
	public void setCurrBytes(long _byte);

	public void setTotalBytes(long _byte);

	public void setRunning(boolean flag);

	public void setError(Exception exception);

	public boolean isRunning();
}
