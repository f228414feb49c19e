package GarleLin.Chat;

/** This class represents info about a message. Use this instance along with a MessageData instance in order to get meaningful info about a message. */
public class MessageInfo {

    /** Recipient or sender of message, see bDirectionOutgoing for direction */
    public String sOtherParty;
   /** Unique reference of the message */
    public long i64UniqueReference;
    /** Direction. Is message outgoing */
    public boolean bDirectionOutgoing;
    /** The status of the message */
    public int eStatus;
    /** The message type */
    public int eType;
    /** UTC year of message */
    public int UTC_Year;
    /** UTC month of message, January = 1 */
    public int UTC_Month;
    /** UTC day of message */
    public int UTC_Day;
    /** UTC hour of message */
    public int UTC_Hour;
    /** UTC minute of message */
    public int UTC_Minute;
    /** UTC second of message */
    public int UTC_Second;
    /** Error code */
    public int eError;
    /** Detailed error description. */
    public String sErrorDescription;
    /** UTC year of last status update */
    public int UTC_YearStatus;
    /** UTC month of last status update, January = 1 */
    public int UTC_MonthStatus;
    /** UTC day of last status update */
    public int UTC_DayStatus;
    /** UTC hour of last status update */
    public int UTC_HourStatus;
    /** UTC minute of last status update */
    public int UTC_MinuteStatus;
    /** UTC second of last status update */
    public int UTC_SecondStatus;


    /** Default constructor */
    public MessageInfo()
    {
        // The default leaves sOtherParty null but the error description empty, and all date fields
        // zero, which is not a valid date.
        Set(null, 0, 0, 0, 0, 0, 0, 0, false, 0, 0, 0, "", 0, 0, 0, 0, 0, 0);
    }

    /** Convenience constructor */
    public MessageInfo(String otherParty, long uniqueReference,
                       int utC_Year, int utC_Month, int utC_Day, int utC_Hour, int utC_Minute, int utC_Second,
                       boolean bDirectionOutgoing, int status, int type,
                       int error, String errorDescription,
                       int lastStatusUpdateYear, int lastStatusUpdateMonth, int lastStatusUpdateDay, int lastStatusUpdateHour, int lastStatusUpdateMinute, int lastStatusUpdateSecond)
    {
        // Field order in this parameter list differs from the declaration order of the fields; the
        // direction, status and type come after the message time.
        sOtherParty = otherParty;
        i64UniqueReference = uniqueReference;
        this.bDirectionOutgoing = bDirectionOutgoing;
        eStatus = status;
        eType = type;
        UTC_Year = utC_Year;
        UTC_Month = utC_Month;
        UTC_Day = utC_Day;
        UTC_Hour = utC_Hour;
        UTC_Minute = utC_Minute;
        UTC_Second = utC_Second;
        eError = error;
        sErrorDescription = errorDescription;
        UTC_YearStatus = lastStatusUpdateYear;
        UTC_MonthStatus = lastStatusUpdateMonth;
        UTC_DayStatus = lastStatusUpdateDay;
        UTC_HourStatus = lastStatusUpdateHour;
        UTC_MinuteStatus = lastStatusUpdateMinute;
        UTC_SecondStatus = lastStatusUpdateSecond;
    }
    
    /** Sets all fields */
    public void Set(String otherParty, long uniqueReference,
                    int utC_Year, int utC_Month, int utC_Day, int utC_Hour, int utC_Minute, int utC_Second,
                    boolean bDirectionOutgoing, int status, int type,
                    int error, String errorDescription,
                    int lastStatusUpdateYear, int lastStatusUpdateMonth, int lastStatusUpdateDay, int lastStatusUpdateHour, int lastStatusUpdateMinute, int lastStatusUpdateSecond)
    {
        // Must stay in step with the constructor, which assigns the same fields from the same
        // parameter order.
        sOtherParty = otherParty;
        i64UniqueReference = uniqueReference;
        this.bDirectionOutgoing = bDirectionOutgoing;
        eStatus = status;
        eType = type;
        UTC_Year = utC_Year;
        UTC_Month = utC_Month;
        UTC_Day = utC_Day;
        UTC_Hour = utC_Hour;
        UTC_Minute = utC_Minute;
        UTC_Second = utC_Second;
        eError = error;
        sErrorDescription = errorDescription;
        UTC_YearStatus  = lastStatusUpdateYear;
        UTC_MonthStatus = lastStatusUpdateMonth;
        UTC_DayStatus   = lastStatusUpdateDay;
        UTC_HourStatus  = lastStatusUpdateHour;
        UTC_MinuteStatus = lastStatusUpdateMinute;
        UTC_SecondStatus = lastStatusUpdateSecond;
    }

    /**
     * Returns a string representation of this {@code MessageInfo} object. The result is a concise but informative representation that is easy for a person to read.
     *
     * @return  A string representation of this MessageInfo object.
     */
    public String ToString()
    {
        // Prints the other party as "null" when missing; the outgoing flag is printed as the text
        // true or false, and the reference as a signed 64-bit number.
        return String.format("MessageInfo [OtherParty:%s Ref:%d TimeStamp:%04d/%02d/%02d %02d:%02d:%02d Outgoing:%s Status:%d Type:%d Error:%d ErrorDescription:%s LastStatus:%04d/%02d/%02d %02d:%02d:%02d]",
                sOtherParty == null ? "null" : sOtherParty, i64UniqueReference,
                UTC_Year, UTC_Month, UTC_Day, UTC_Hour, UTC_Minute, UTC_Second,
                bDirectionOutgoing ? "true" : "false",
                eStatus, eType,
                eError, sErrorDescription,
                UTC_YearStatus, UTC_MonthStatus, UTC_DayStatus, UTC_HourStatus, UTC_MinuteStatus, UTC_SecondStatus);
    }
}
