// Stand-in for the platform's MatrixException: the checked exception of the database calls.
package matrix.util;

public class MatrixException extends Exception {

	public MatrixException(String message) {
		super(message);
	}

	public MatrixException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
