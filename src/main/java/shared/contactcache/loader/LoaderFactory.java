/*
 * Supplies the contact loader as a Runnable, wrapping any construction Exception in
 * IllegalStateException.
 */
package shared.contactcache.loader;

import android.content.Context;

import shared.contactcache.ContactListener;

public class LoaderFactory
{
	public static Runnable create(ContactListener listener, Context context)
	{
		try
		{
			return new ContactLoader(listener, context);
		}

		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
