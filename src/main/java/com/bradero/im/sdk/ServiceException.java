package com.bradero.im.sdk;

/**
 * A <code>ServiceException</code> signals an exceptional situation in the Messaging Service.
 * Every <code>ServiceException</code> is assigned an error code. Example:
 * 
 * <ul>
 * <li> 2000E: Illegal parameters, check specified parameters
 * </ul> 
 *
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The error code of this <code>ServiceException</code>
	 */
	private String code;
	
	/**
	 * Constructs a new <code>ServiceException</code> with the specified error code
	 * and message parameter values as given by <code>parameters</code>.
	 * 
	 * @param code the error code
	 * @param parameters the parameters for the error message
	 */
	public ServiceException(String code, Object...  parameters) {
		// The exception's message is the formatted text from Constants.getLogMessage, so the code
		// also appears as its prefix.
		super(Constants.getLogMessage(code, parameters));
		this.code = code;
    }
	
	/**
	 * Constructs a new <code>ServiceException</code> with the specified error code
	 * and message parameter values as given by <code>parameters</code> where cause is the cause
	 * (which is saved for later retrieval by the Throwable.getCause() method).
	 * 
	 * @param code the error code
	 * @param t the cause
	 * @param parameters the parameters for the error message
	 */
	public ServiceException(String code, Throwable t, Object...  parameters) {
		super(Constants.getLogMessage(code, parameters), t);
		this.code = code;
	}

	/**
	 * Returns the error code of this <code>ServiceException</code>
	 * 
	 * @return the error code
	 */
	public String getCode() {
		return code;
	}

}
