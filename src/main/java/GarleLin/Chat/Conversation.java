package GarleLin.Chat;

/**
 * Summary of one chat thread. The time fields describe the last message in UTC with January = 1,
 * and all fields are public and set directly by Set.
 */
public class Conversation {

    public String sDisplayName;
    public String sOtherParty;
    public int iNumberOfMessages;
    public int iNumberOfUnreadMessages;
    /** UTC year of last message */
    public int UTC_Year;
    /** UTC month of last message, January = 1 */
    public int UTC_Month;
    /** UTC day of last message */
    public int UTC_Day;
    /** UTC hour of last message */
    public int UTC_Hour;
    /** UTC minute of last message */
    public int UTC_Minute;
    /** UTC second of last message */
    public int UTC_Second;
    /** Type of last message */
    public int eLastMessageType;
    /** Text for last message */
    public String sLastMessageText;


    public Conversation()
    {
        // Default state is empty strings and zero for all counts and time fields, so month 0 here
        // does not mean a valid date.
        Set("", "", 0, 0, 0, 0, 0, 0, 0, 0, 0, "");
    }

    /** Convenience constructor */
    public Conversation(String displayName, String otherParty, int numberOfMessages, int numberOfUnreadMessages,
                        int utc_Year, int utc_Month, int utc_Day, int utc_Hour, int utc_Minute, int utc_Second, int lastMessageType, String lastMessageText)
    {
        this.sDisplayName = displayName;
        this.sOtherParty = otherParty;
        iNumberOfMessages = numberOfMessages;
        iNumberOfUnreadMessages = numberOfUnreadMessages;
        UTC_Year = utc_Year;
        UTC_Month = utc_Month;
        UTC_Day = utc_Day;
        UTC_Hour = utc_Hour;
        UTC_Minute = utc_Minute;
        UTC_Second = utc_Second;
        eLastMessageType = lastMessageType;
        sLastMessageText = lastMessageText;
    }

    /** Sets all fields */
    public void Set(String displayName,
                    String otherParty, int numberOfMessages, int numberOfUnreadMessages,
                    int utc_Year, int utc_Month, int utc_Day, int utc_Hour, int utc_Minute, int utc_Second,
                    int lastMessageType, String lastMessageText)
    {
        this.sDisplayName = displayName;
        this.sOtherParty = otherParty;
        iNumberOfMessages = numberOfMessages;
        iNumberOfUnreadMessages = numberOfUnreadMessages;
        UTC_Year = utc_Year;
        UTC_Month = utc_Month;
        UTC_Day = utc_Day;
        UTC_Hour = utc_Hour;
        UTC_Minute = utc_Minute;
        UTC_Second = utc_Second;
        eLastMessageType = lastMessageType;
        sLastMessageText = lastMessageText;
    }

    /**
     * Returns a string representation of this {@code Conversation} object. The result is a concise but informative representation that is easy for a person to read.
     *
     * @return  A string representation of this Conversation.
     */
    public String ToString()
    {
        // Null display name and other party print as "null"; the last message text is passed
        // straight to the formatter, which also prints null as "null".
        return String.format("Conversation [DisplayName:%s OtherParty:%s NumberOfMessages:%d UnreadMessages:%d LastMessageTimeUtc:%04d/%02d/%02d %02d:%02d:%02d LastMessageType:%d LastMessageText:%s]",
                sDisplayName == null ? "null" : sDisplayName,
                sOtherParty == null ? "null" : sOtherParty,
                iNumberOfMessages, iNumberOfUnreadMessages,
                UTC_Year, UTC_Month, UTC_Day, UTC_Hour, UTC_Minute, UTC_Second,
                eLastMessageType, sLastMessageText);
    }
}
