package cn.ps1.aolai.utils;

/**
 * Ends a request with a failure; the caller gets {"status":"0","info":...}.
 */
public class FailedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * The message is null, so the response carries no "info".
	 */
	public FailedException() {
		super();
	}

	public FailedException(String info) {
		super(info);
	}
}
