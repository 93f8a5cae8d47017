package com.valvivo.wifi.app.model;

/**
 * Outcome of a step: whether it failed, paired with the error state to report; both fields are
 * set only through a constructor.
 */
public class ConnectionInfo {
	// Has failed
	private boolean failed;
	// Error state
	private String error;
	
	/** Default constructor */
	public ConnectionInfo() {
		// Defaults to not failed with an empty error rather than null.
		this(false, "");
	}

	/**
	 * Gets the error state
	 * @return
	 */
	public String getError() {
		return error;
	}

	/**
	 * Checks if has failed
	 * @return
	 */
	public boolean isFailed() {
		return failed;
	}

	/**
	 * Custom constructor
	 * @param failed
	 * @param error
	 */
	public ConnectionInfo(boolean failed, String error) {
		super();
		this.failed = failed;
		this.error = error;
	}
}
