package com.intel.stc.events;

/**
 * Failure reported by the library; errorCode carries the platform's status (0 when there is none).
 */
public class StcException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * 0 means the platform gave no status; test for it before interpreting the code.
	 */
	public final int errorCode;

	public StcException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public StcException(String message, Throwable cause, int errorCode) {
		super(message, cause);
		this.errorCode = errorCode;
	}
}
