// Stand-in for the outside RSA toolkit, which no registry serves: only what this library calls.
package COM.rsa.jsafe;

public class JSAFE_PaddingException extends Exception {
    public JSAFE_PaddingException(String message) {
        super(message);
    }
}
