// Stand-in for the outside RSA toolkit, which no registry serves: only what this library calls.
package COM.rsa.jsafe;

public class JSAFE_Object implements Cloneable {
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
