// Stand-in for the outside RSA toolkit, which no registry serves: only what this library calls.
package COM.rsa.jsafe;

public class JSAFE_InvalidKeyException extends Exception {
    public JSAFE_InvalidKeyException(String message) {
        super(message);
    }
}
