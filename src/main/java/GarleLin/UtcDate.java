package GarleLin;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A class similar to {@link java.util.Date java.util.Date} for representing a precise instant in time.
 * It is stored internally in two calendars holding the same instant, one in UTC and one in the default timezone.
 * The plain getters consider the time to be in UTC.
 * For convinience methods for handling/converting to local times are provided as well.
 *
 */
public class UtcDate implements Cloneable, Comparable<UtcDate> {
    private Calendar localCalendar;
    private Calendar utcCalendar;

    /** Creates a new UtcDate object and sets it to the current date/time */
	public UtcDate()
	{
        localCalendar = new GregorianCalendar(TimeZone.getDefault());
        utcCalendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        // Copies the instant from the local calendar so both calendars hold the same millisecond
        // value.
        utcCalendar.setTimeInMillis(localCalendar.getTimeInMillis());
	}

    /** Creates a new UtcDate object and sets it to the given UTC time
     *
     * @param utc_Year      The UTC year
     * @param utc_Month     The UTC month, january = 1
     * @param utc_Day       The UTC day
     * @param utc_Hour      The UTC hour
     * @param utc_Minute    The UTC minute
     * @param utc_Second    The UTC second
     */
    public UtcDate(int utc_Year, int utc_Month, int utc_Day, int utc_Hour, int utc_Minute, int utc_Second)
    {
        utcCalendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        // Calendar months are zero-based, so a UTC month of 1 (January) is stored as 0.
        utcCalendar.set(utc_Year, utc_Month - 1, utc_Day, utc_Hour, utc_Minute, utc_Second);
        utcCalendar.set(Calendar.MILLISECOND, 0);
        localCalendar = new GregorianCalendar(TimeZone.getDefault());
        // The local calendar is derived from the UTC instant, so both describe the same moment in
        // different zones.
        localCalendar.setTimeInMillis(utcCalendar.getTimeInMillis());
    }

    /** Creates a new UtcDate object and sets the time to the the given value
     *
     * @param timeValue The new time value in standard internal format (milliseconds since January 1, 1970 GMT).
     *                  The given value can be positive or negative, allowing the representation of dates again before January 1, 1970.
     */
    public UtcDate(long timeValue)
    {
        utcCalendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        localCalendar = new GregorianCalendar(TimeZone.getDefault());
        localCalendar.setTimeInMillis(timeValue);
        this.utcCalendar.setTimeInMillis(timeValue);
    }

    /** Creates a new UtcDate object and sets it to the time of the given date
     *
     * @param utcDate The UtcDate object from which the time should be copied
     *
     */
    public UtcDate(UtcDate utcDate)
    {
        utcCalendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        localCalendar = new GregorianCalendar(TimeZone.getDefault());
        // Copies only the instant; the source object's calendars are not shared, so later changes
        // to either object do not affect the other.
        localCalendar.setTimeInMillis(utcDate.getTime());
        utcCalendar.setTimeInMillis(utcDate.getTime());
    }

    /** Gets the time represented by this object in standard internal format (milliseconds since January 1, 1970 GMT).
     * @return The number of milliseconds since January 1, 1970 GMT (00:00:00 UTC) represented by the UtcDate.
     */
    public long getTime()
    {
        return this.utcCalendar.getTimeInMillis();
    }

    /** Resets the date represented by this object to represent the time value
     *
     * @param time The new time value in standard internal format (milliseconds since January 1, 1970 GMT).
     *             The given value can be positive or negative, allowing the representation of dates again before January 1, 1970.
     */
    public void SetTimeValue(long time)
    {
        // Both calendars must always be updated together, or the UTC and local getters would
        // report different instants.
        this.localCalendar.setTimeInMillis(time);
        this.utcCalendar.setTimeInMillis(time);
    }

    //Modifies the date by adding a signed amount of time in the given unit to the given field
    public void add(int field,int amount)
    {
        // Field arithmetic runs in UTC, and the local calendar then takes the resulting instant,
        // so both calendars always hold the same moment.
        this.utcCalendar.add(field, amount);
        this.localCalendar.setTimeInMillis(this.utcCalendar.getTimeInMillis());
    }

    /** Returns the UTC year represented by this object.
     * @return  The UTC year.
     */
    public int GetYear()
    {
        return this.utcCalendar.get(Calendar.YEAR);
    }

    /** Returns the UTC month represented by this object.
     * @return  The UTC month, january = 1.
     */
    public int GetMonth()
    {
        // Converts Calendar's zero-based month to January = 1, for example Calendar.MONTH 11 gives
        // 12 for December.
        return this.utcCalendar.get(Calendar.MONTH) + 1;
    }

    /** Returns the UTC day represented by this object.
     * @return  The UTC day.
     */
    public int GetDay()
    {
        return this.utcCalendar.get(Calendar.DAY_OF_MONTH);
    }

    /** Returns the UTC hour countung between 0 and 23 represented by this object.
     * @return  The UTC hour.
     */
    public int GetHour()
    {
        return this.utcCalendar.get(Calendar.HOUR_OF_DAY);
    }

    /** Returns the UTC minute represented by this object.
     * @return  The UTC minute.
     */
    public int GetMinute()
    {
        return this.utcCalendar.get(Calendar.MINUTE);
    }

    /** Returns the UTC second represented by this object.
     * @return  The UTC second.
     */
    public int GetSecond()
    {
        return this.utcCalendar.get(Calendar.SECOND);
    }

    /** Returns the local timezone year represented by this object.
     * @return  The year.
     */
    public int GetLocalYear()
    {
        return this.localCalendar.get(Calendar.YEAR);
    }

    /** Returns the month represented by this object in the local timezone.
     * @return  The month, january = 1.
     */
    public int GetLocalMonth()
    {
        // Same zero-based to one-based month conversion as GetMonth, applied in the local zone.
        return this.localCalendar.get(Calendar.MONTH) + 1;
    }

    /** Returns the day represented by this object in the local timezone.
     * @return  The day.
     */
    public int GetLocalDay()
    {
        return this.localCalendar.get(Calendar.DAY_OF_MONTH);
    }

    /** Returns the hour countuing between 0 and 23 represented by this object in the local timezone.
     * @return  The hour.
     */
    public int GetLocalHour()
    {
        return this.localCalendar.get(Calendar.HOUR_OF_DAY);
    }

    /** Returns the minute represented by this object in the local timezone.
     * @return  The minute.
     */
    public int GetLocalMinute()
    {
        return this.localCalendar.get(Calendar.MINUTE);
    }

    /** Returns the second represented by this object in the local timezone.
     * @return  The second.
     */
    public int GetLocalSecond()
    {
        return this.localCalendar.get(Calendar.SECOND);
    }

    /**
     * Compares two Dates for ordering.
     *
     * @param  anotherDate The Date to be compared.
     * @return -1 If this Date is before the Date argument;
     *         0 if this Date is equal to the Date argument;
     *         1 If this Date is after the Date argument.
     */
    @Override
    public int compareTo(UtcDate anotherDate) {
        // Compares only the UTC milliseconds; a null argument throws NullPointerException.
        return anotherDate.getTime() == getTime() ? 0 : anotherDate.getTime() < getTime() ? 1 : -1;
    }

    /**
     * Tests if this date is before the specified date.
     *
     * @param  when A UtcDate.
     * @return true if and only if the instant of time represented by this
     *         {@code UtcDate} object is earlier than the instant represented
     *         by the {@code when UtcDate}; {@code false} otherwise.
     */
    public boolean before(UtcDate when) {
        return compareTo(when) < 0;
    }

    /**
     * Tests if this date is after the specified date.
     *
     * @param  when A UtcDate.
     * @return true if and only if the instant represented by this
     *         UtcDate object is later than the instant represented by
     *         the {@code when UtcDate}; {@code false} otherwise.
     */
    public boolean after(UtcDate when)
    {
        return compareTo(when) > 0;
    }

    /**
     * Return a copy of this UtcDate object
     *
     * @return  a clone of this instance.
     */
    @Override
    public UtcDate clone() {
        // Rebuilds the object from its millisecond value instead of using Object.clone, so the
        // copy gets its own calendars.
        UtcDate dateCopy = new UtcDate(this.getTime());
        return dateCopy;
    }

    /**
     * Returns a string representation of this date in UTC time (using fixed timeformat YYYY/MM/DD hh:mm:ss independent of locale).
     *
     * @return String representation for this instance
     */
    @Override
    public String toString() {
        // Fixed layout, for example 2024/03/05 07:08:09, using Locale-free zero padding of the UTC
        // fields.
        return String.format("%04d/%02d/%02d %02d:%02d:%02d", GetYear(), GetMonth(), GetDay(), GetHour(), GetMinute(), GetSecond());
    }

    /**
     * Returns a string representation of this date in local time (using fixed timeformat YYYY/MM/DD hh:mm:ss independent of locale).
     *
     * @return String representation for this instance
     */
    public String toLocalString() {
        return String.format("%04d/%02d/%02d %02d:%02d:%02d", GetLocalYear(), GetLocalMonth(), GetLocalDay(), GetLocalHour(), GetLocalMinute(), GetLocalSecond());
    }

    /**
     * Returns a string representation of this date for locale-specific representation of date/time according to user preferred language and timezone.
     *
     * @param dateStyle the DateFormat style used for the date part (e.g. DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG, DateFormat.FULL)
     * @param timeStyle the DateFormat style used for the time part
     * @return String representation for this instance
     */
    public String toLocalDateTimeString(int dateStyle, int timeStyle) {
        // DateFormat uses the default locale and default time zone, which match localCalendar's
        // zone when it was created.
        return DateFormat.getDateTimeInstance(dateStyle, timeStyle).format(localCalendar.getTime());
    }

    /**
     * Returns a string representation of this date for locale-specific representation of date according to user preferred language and timezone.
     *
     * @param dateStyle the DateFormat style used for the date (e.g. DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG, DateFormat.FULL)
     * @return String representation for this instance
     */
    public String toLocalDateString(int dateStyle) {
        return DateFormat.getDateInstance(dateStyle).format(localCalendar.getTime());
    }

    /**
     * Returns a string representation of this date for locale-specific representation of time according to user preferred language and timezone.
     *
     * @param timeStyle the DateFormat style used for the time (e.g. DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG, DateFormat.FULL)
     * @return String representation for this instance
     */
    public String toLocalTimeString(int timeStyle) {
        return DateFormat.getTimeInstance(timeStyle).format(localCalendar.getTime());
    }
}
