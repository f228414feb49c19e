/*
 * Models one displayable contact: name, main number and label, starred and selected state, kind,
 * lookup key, bitmaps and a set of numbers. Each number added through addNumber is stored with a
 * formatted form from formatNumber. That form is only filled while an activity is reachable and
 * the account is logged on; otherwise it stays empty. normalizeNumber applies the number plan for
 * the account's current country code under the global CLock. compareTo sorts starred contacts
 * first, then by name ignoring case.
 */
package shared.contactcache;

import GarleLin.CLock;
import GarleLin.NumberPlan.ApplyNumberPlan;
import GarleLin.NumberPlan.NumberPlan;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.graphics.Bitmap;
import android.util.Log;

import solredor.MobileVoip.ui.activities.BaseActivity;

import java.util.ArrayList;
import java.util.HashSet;

import shared.MobileVoip.MobileApplication;

public class Contact implements Comparable<Object>
{
	public enum ContactKind
	{
		Unknown(0), Phone(1), Voip(2);

		private final int code;
		
		private ContactKind(int code) {this.code = code;}

		public int getCode() { return this.code;}
		
		/**
		 * Only codes 1 and 2 map to Phone and Voip; 0 and any other code fall back to Unknown.
		 */
		public static ContactKind fromCode(int code)
		{
			ContactKind result;
			switch(code)
			{
				case 1:
				{
					result = ContactKind.Phone;
					break;
				}
				case 2:
				{
					result = ContactKind.Voip;
					break; 
				}
				
				default:
				{
					result = ContactKind.Unknown;
					break;
				}
			}
			return result;
		}
	}

	public static class ContactNumber
	{
		public String label;
		public String number;
		public String formatted;

		public ContactNumber(String number, String label, String formattedNumber)
		{
			this.label = label;
			this.number = number;
			this.formatted = formattedNumber;
		}
	}

	/**
	 * ContactNumber does not override equals or hashCode, so the set compares by identity and
	 * adding the same number twice keeps two entries; iteration order is not defined.
	 */
	private HashSet<ContactNumber> phoneNumbers = new HashSet<ContactNumber>();

	@Override
	public int compareTo(Object o)
	{
	    return this.compareStarredThenName((Contact)o);
	}
	
	private Bitmap thumbnail;
	private Bitmap photo;
	private ContactKind kind;
	private String lookupKey;
	public boolean starred;
	private String name;
	private String number;
	private String label;
	private Boolean flag = null;
	private Boolean selected = false;
	
	public Contact()
	{
		this.thumbnail = null;
	}
	
	public void setSelected(Boolean selected)
	{
		this.selected = selected;
	}
	
	public Boolean getSelected()
	{
		return this.selected ;
	}
	
	public void setStarred(Boolean starred)
	{
		this.starred = starred;
	}
	
	public boolean isStarred()
	{
		return this.starred;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getLabel()
	{
		return label;
	}
	
	public void setLabel(String label)
	{
		this.label = label;
	}
	
	public String getNumber()
	{
		return number;
	}

	public void setNumber(String number)
	{
		this.number = number;
	}

	public ContactNumber addNumber(String number)
	{
		// formatNumber can return an empty string, so formatted is "" when formatting was not
		// possible at add time, for example before log-on.
		ContactNumber contactNumber = new ContactNumber(number, "", formatNumber(number));

		phoneNumbers.add(contactNumber);

		return contactNumber;
	}

	public ContactNumber addNumber(String number, String label)
	{
		ContactNumber contactNumber = new ContactNumber(number, label, formatNumber(number));

		phoneNumbers.add(contactNumber);

		return contactNumber;
	}

	public static String formatNumber(String number)
	{
		String result = "";

		BaseActivity activity = null;

		// Prefers the live activity and falls back to the last one seen; with neither, nothing is
		// formatted.
		if(BaseActivity.instance != null)
		{
			activity = BaseActivity.instance;
		}
		else
		{
			activity = BaseActivity.lastInstance;
		}

		if(activity != null)
		{
			MobileApplication application = activity.getMobileVoipApplication();

			if(number != null &&
			   !number.isEmpty() &&
			   application != null &&
			   application.userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn)
			{
				result = normalizeNumber(number, false);
			}
		}

		return result;
	}

	public static String normalizeNumber(String number, boolean removeTechnicalPai)
	{
		String result = "";

		if(number != null &&
		   !number.isEmpty())
		{
			// The lock covers both reading the country code and applying the plan, and the finally
			// block releases it even when the plan throws.
			CLock.getInstance().myLock();
			{
				try
				{
					int countryCode = UserAccount.getInstance().GetCurrentCountryCode();

					// A country code of -1 means none is set, so the result stays empty.
					if(countryCode != -1)
					{
						ApplyNumberPlan applyNumberPlan = NumberPlan.ApplyNumberPlan(number,
																					 countryCode,
																					 false,
																					 0,
																					 null,
																					 removeTechnicalPai);

						if(applyNumberPlan != null)
						{
							result = applyNumberPlan.getPhoneNumber();
						}
					}
				}
				catch(Throwable t)
				{
					// Any Throwable is only logged, so callers get an empty string rather than an
					// exception.
					Log.e("CONTACTDATA", t.toString());
				}
				finally
				{
					CLock.getInstance().myUnlock();
				}
			}
		}

		return result;
	}

	public ArrayList<String> getNumbers()
	{
		return getNumbers(false);
	}

	public ArrayList<String> getNumbers(boolean raw)
	{
		ArrayList<String> numbers = new ArrayList<String>();

		// Null entries and null numbers are skipped; raw keeps the stored text, while the default
		// trims it, so " 123 " comes back as "123".
		for(ContactNumber entry : phoneNumbers)
		{
			if(entry != null &&
			   entry.number != null)
			{
				if(raw)
				{
					numbers.add(entry.number);
				}
				else
				{
					numbers.add(entry.number.trim());
				}
			}
		}

		return numbers;
	}

	public ContactNumber[] getPhoneNumbers()
	{
		// The array is a snapshot of the set, but its elements are the same ContactNumber objects
		// held by this contact.
		ContactNumber[] contactNumbers = new ContactNumber[phoneNumbers.size()];

		phoneNumbers.toArray(contactNumbers);

		return contactNumbers;
	}

	public String getLookupKey()
	{
		return lookupKey;
	}
	
	public void setLookupKey(String lookupKey)
	{
		this.lookupKey = lookupKey;
	}
	
	public void setKind(ContactKind kind)
	{
		this.kind = kind;
	}

	public ContactKind getKind()
	{
		return this.kind;
	}	
	

	public void setThumbnail(Bitmap thumbnail)
	{
		this.thumbnail = thumbnail;
	}
	
	public Bitmap getThumbnail()
	{
		return this.thumbnail;
	}
	
	public boolean hasThumbnail()
	{
		return this.thumbnail != null;
	}
	
	public void setPhoto(Bitmap photo)
	{
		this.photo = photo;
	}
	
	public Bitmap getPhoto()
	{
		return this.photo;
	}
	
	public boolean hasPhoto()
	{
		return this.photo != null;
	}

    public int compareStarredThenName(Contact b)
    {
    	// With equal starred state the names decide: a null name on the other contact returns 1, a
    	// null name here returns -1, otherwise lower-cased names compare, so "alice" precedes
    	// "Bob". With different states, only this one starred gives -1 (first), only the other
    	// starred gives 1.
    	if(this.starred == b.starred)
    	{
	    	if(b == null || b.name == null)
	    	{
	    		return 1;
	    	}
	    	if(this.name == null)
	    	{
	    		return -1;
	    	}
	    	return this.name.toLowerCase().compareTo(b.name.toLowerCase());
    	}
    	else
    	{
    		if(!this.starred)
    			return 1;
    	}
    	return -1;
    }
    
    public void setFlag(boolean b)
    {
    	// The first call stores the value; later calls can only lower it to false, so true, false,
    	// true leaves the flag false.
    	if(this.flag == null)
    		this.flag = b;
    	else {
    		if(b == false)
    			this.flag = false;
        }
    }

}
