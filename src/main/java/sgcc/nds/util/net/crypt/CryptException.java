/*
 * Checked exception that carries only a message; SM4Utils wraps cipher failures in it.
 */
package sgcc.nds.util.net.crypt;

public class CryptException extends Exception {
	public CryptException(String message) {
		super(message);
	}
}
