// Stand-in for the outside RSA toolkit, which no registry serves: only what this library calls.
package COM.rsa.jsafe;

public class JSAFE_InputException extends Exception {
    public JSAFE_InputException(String message) {
        super(message);
    }
}
