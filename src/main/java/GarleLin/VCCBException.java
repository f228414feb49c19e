/*
 * Defines a checked exception that carries an integer result code alongside its message text.
 */
package GarleLin;

/** GarleLin specific exception. */
public class VCCBException extends Exception {
    private int resultCode;

    public VCCBException(int resultcode, String details){
        super(details);
        this.resultCode = resultcode;
    }
    public VCCBException(int resultcode){
        // Without details, the message is built from the code, so result code 5 gives "Error 5
        // occurred".
        super(String.format("Error %s occurred", resultcode));
        this.resultCode = resultcode;
    }

    /** Gets the result code */
    public int GetResultCode() {
        return this.resultCode;
    }
}
