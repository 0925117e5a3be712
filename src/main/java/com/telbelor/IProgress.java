package com.telbelor;

/** A loading indicator that Progressor shows and hides. */
public interface IProgress {
	/**
	 * Both implementations accept repeated calls and a hide before any show.
	 */
	void show();
	void hide();
}
