// Stand-in for the outside RSA toolkit, which no registry serves: only what this library calls.
package COM.rsa.jsafe;

public class JSAFE_InvalidUseException extends Exception {
    public JSAFE_InvalidUseException(String message) {
        super(message);
    }
}
