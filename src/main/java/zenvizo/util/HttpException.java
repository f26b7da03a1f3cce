/*
 * Checked exception that carries an HTTP status code beside its message, which callers read back
 * with getHttpCode.
 */
package zenvizo.util;

/**
 * Erreur HTTP : un code de statut et son message.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;
	private final int httpCode;

	public HttpException(int httpCode, String message) {
		super(message);
		this.httpCode = httpCode;
	}

	public int getHttpCode() {
		return httpCode;
	}
}
