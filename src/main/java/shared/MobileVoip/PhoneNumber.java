/*
 * Holds a phone number as raw text plus a digit string with leading zeros stripped. Comparison
 * goes by digits, and matches also accepts a number whose digits are a suffix of the other's.
 */
package shared.MobileVoip;

public class PhoneNumber implements Comparable
{
	public static final PhoneNumber EMPTY = new PhoneNumber(null);

	@Override
	public int compareTo(Object arg0)
	{
		return compareToNumber((PhoneNumber) arg0);
	}

	private String raw;
	private String digits;

	public PhoneNumber(String raw)
	{
		super();
		this.raw = raw;
		digits = extractDigits(raw);
		// If there is no significant digit, the raw text is kept, so "abc" gives digits "abc" and
		// "000" gives "000".
		if (digits != null && digits.contentEquals("") && raw != null && !raw.contentEquals(""))
		{
			digits = raw;
		}
	}

	public boolean isEmpty()
	{
		return digits == null || digits.contentEquals("");
	}

	public String getRaw()
	{
		return raw;
	}

	public String getDigits()
	{
		return digits;
	}

	/**
	 * Skips non-digits and leading zeros, so "0049 30" gives "4930".
	 */
	public static String extractDigits(String text)
	{
		if (text == null)
		{
			return null;
		}
		StringBuffer b = new StringBuffer();
		boolean doAppend = false;
		for (int i = 0; i < text.length(); ++i)
		{
			char c = text.charAt(i);
			if (Character.isDigit(c))
			{
				if (doAppend || c != '0')
				{
					doAppend = true;
					b.append(c);
				}
			}
		}
		return b.toString();
	}

	public int compareDigits(String otherDigits)
	{
		if (otherDigits == null && digits == null)
		{
			return 0;
		}
		if (otherDigits != null && digits == null)
		{
			return -1;
		}
		if (otherDigits == null && digits != null)
		{
			return 1;
		}
		return digits.compareTo(otherDigits);
	}

	public int compareToNumber(PhoneNumber other)
	{
		if (other == null)
		{
			return -1;
		}
		return compareDigits(other.getDigits());
	}

	/**
	 * For example, "4930123" matches "30123". Empty digits are a suffix of any string, so a number
	 * with empty digits matches every non-null one.
	 */
	public boolean matches(PhoneNumber other)
	{
		if (compareToNumber(other) == 0)
		{
			return true;
		}
		if (other == null || other.digits == null)
		{
			return digits == null;
		}
		if (digits == null)
		{
			return false;
		}
		if (digits.endsWith(other.digits))
		{
			return true;
		}
		if (other.digits.endsWith(digits))
		{
			return true;
		}
		return false;
	}
}
