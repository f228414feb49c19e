package GarleLin.ErrorServerInfo;

import java.security.InvalidParameterException;

/**
 * Java Interface to access server-side error contents.
 * 
 */
public class ErrorServerInfo {

	public enum EErrorType {
		Success(0), Error(1);

		private final int id;

		EErrorType(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		/**
		 * Inverse of getId; any value other than 0 or 1 throws InvalidParameterException.
		 */
		public static EErrorType parse(int errorType) {
			switch (errorType) {
			case 0:
				return Success;
			case 1:
				return Error;
			}
			// Reached only when neither case returned.
			throw new InvalidParameterException();
		}
	}

	// Singleton stuff
	private static ErrorServerInfo instance = null;

	private ErrorServerInfo() {
	}

	public static ErrorServerInfo getInstance() {
		if (instance == null)
			instance = new ErrorServerInfo();
		return instance;
	}

	/**
	 * Returns the error type a result set contains
	 */
	public native int GetErrorType();

	/**
	 * Returns the header text in the given language.
	 * 
	 * @param language
	 *            The requested language
	 * @return The server result
	 * 
	 */
	public native String GetHeader(String language);

	/**
	 * Returns the long text in the given language.
	 * 
	 * @param language
	 *            The requested language
	 * @return The server result
	 * 
	 */
	public native String GetLongText(String language);

	/**
	 * Returns the medium text in the given language.
	 * 
	 * @param language
	 *            The requested language
	 * @return The server result
	 * 
	 */
	public native String GetMediumText(String language);

	/**
	 * Returns the short text in the given language.
	 * 
	 * @param language
	 *            The requested language
	 * @return The server result
	 * 
	 */
	public native String GetShortText(String language);

}
