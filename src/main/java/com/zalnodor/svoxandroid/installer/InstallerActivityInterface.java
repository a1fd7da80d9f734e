package com.zalnodor.svoxandroid.installer;

public interface InstallerActivityInterface {
	
	/**
	 * Called when whole installation si completed.
	 * @param success True if everything succeeded.
	 * @param message Status message
	 */
	public void svoxInstallCompleted(boolean success, String message);
	
	/**
	 * Called with true when the installed files are up to date
	 * @param installed
	 */
	public void setSvoxInstallStatus(boolean installed);

	/**
	 * Called to report progress
	 * @param i 0..100
	 */
	public void setSvoxInstallProgress(int i);

}
