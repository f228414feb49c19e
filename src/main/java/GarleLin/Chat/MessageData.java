package GarleLin.Chat;

public class MessageData {

    public String sMessage;

    /**
     * Starts with an empty message rather than null.
     */
    public MessageData()
    {
        Set("");
    }

    /** Convenience constructor */
    public MessageData(String message)
    {
        Set(message);
    }

    /** Convenience method */
    public void Set(String message)
    {
        this.sMessage = message;
    }

    /**
     * Returns a string representation of this {@code MessageData} object. The result is a concise but informative representation that is easy for a person to read.
     *
     * @return  A string representation of this MessageData object.
     */
    public String ToString()
    {
        // Returns the message itself, which may be null if Set was given null.
        return sMessage;
    }
}
