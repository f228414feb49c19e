/*
 * Assigns each trace type an integer code, exposed as a public field that callers read directly.
 */
package solredor.MobileVoip.types;

public enum TraceType {
    Unknown(0), 
    StateChanges(1), 
    Events(2);
    
    public int code = 0;
    
    private TraceType(int code) {
        this.code = code;
    }
}
