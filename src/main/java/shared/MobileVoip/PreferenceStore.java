/*
 * Persists string and int settings in an app-private Android SharedPreferences file named by the
 * constructor's name argument. Typed reads hold the CLock lock and return the caller's default
 * when the stored value has another type. Writes and removals hold the lock only while logging,
 * then commit each change synchronously through a new editor.
 */
package shared.MobileVoip;

import GarleLin.CLock;

import android.content.Context;
import android.content.SharedPreferences;

import solredor.MobileVoip.logging.Trace;

import java.util.Map;

public class PreferenceStore extends MobileSettings
{
	private SharedPreferences prefs;

	public PreferenceStore(String name, Context context)
	{
		super(name, context);
		// The same name passed here opens the same underlying preferences file, so separate
		// instances with one name share data.
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}
	
	@Override
	public Boolean contains(String key)
	{
		return prefs.contains(key);
	}
	
	@Override
	public String getStr(String key, String defValue)
	{
		String val = defValue;
		CLock.getInstance().myLock();
		try
		{
			try
			{
				val = prefs.getString(key, defValue);
			}
			catch (ClassCastException e)
			{
				// A value stored under another type, such as an int read through getStr, throws
				// ClassCastException, so defValue is returned instead.
				Trace.log(this, "GetString - Key[%s] - %s", key, e.getMessage());
			    return defValue;
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}	
		
		return val;
	}
	
	@Override
	public int getInt(String key, int defValue)
	{
		int val = defValue;
		CLock.getInstance().myLock();
		try
		{
			try
			{
				val = prefs.getInt(key, defValue);
			}
			catch (ClassCastException e)
			{
				Trace.log(this, "GetInt - Key[%s] - %s", key, e.getMessage());
			    return defValue;
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}	
		
		return val;
	}
	
	@Override
	public void putInt(String key, int value)
	{
		CLock.getInstance().myLock();
		try
		{
			Trace.log(this, "(%s).Set - key=%s, value=%d\n", name, key, value);
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}	

		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		// commit writes synchronously and returns a success flag, which is not checked here.
		editor.commit();
	}
	
	@Override
	public void putString(String key, String value)
	{
		CLock.getInstance().myLock();
		try
		{
			Trace.log(this, "(%s).Set - key=%s, value=%s\n", name, key, value);
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}	
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public void putAll(Map<String, ?> settings)
	{
	    for (Map.Entry<String, ?> entry : settings.entrySet())
	    {
	    	String key = entry.getKey();
	    	Object value = entry.getValue();
	    	
	    	// Entries of any other type, such as Boolean or Long, and null values match neither
	    	// branch and are skipped.
	    	if (value instanceof String)
	    	{
	    		putString(key, (String)value);
	    	}
	    	else if (value instanceof Integer)
	    	{
	    		putInt(key, (Integer)value);
	    	}
	    }
	}
	
	@Override
	public Map<String, ?> getAll()
	{
		// The snapshot is read before the lock is taken, so only the logging runs under it.
		Map<String, ?> result = prefs.getAll();

		CLock.getInstance().myLock();
		try
		{
			Trace.log(this, "(%s).GetAll - result=%s\n", name, result.toString());
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}	
		
		return result;
	}
	
	@Override
	public void remove(String key)
	{
		CLock.getInstance().myLock();
		try
		{
			Trace.log(this, "(%s).Remove - key=%s\n", name, key);
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}	

		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(key);
		editor.commit();
	}
}
