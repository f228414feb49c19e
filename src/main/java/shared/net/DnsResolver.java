/*
 * Starts host name lookups, each a HostResolver on its own thread, kept in a map under the
 * caller's reference so a pending lookup can be cancelled by that reference. cancel stops the
 * resolver and drops its entry. getDnsServers is separate: it reads the system DNS server
 * properties through reflection and joins them into one string.
 */
package shared.net;

import solredor.MobileVoip.logging.Trace;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import shared.net.async.HostResolver;

public class DnsResolver
{
	private static DnsResolver instance = null;
	
	/**
	 * Resolvers by client reference; a second lookup with the same reference replaces the earlier
	 * entry, so cancel then reaches only the newest one.
	 */
	Map<Integer, HostResolver> resolvers = new HashMap<Integer, HostResolver>();
	
	private DnsResolver()
	{
		
	}
	
	public static DnsResolver getInstance() 
    {
		if( instance == null)
			instance = new DnsResolver();
		
		return instance;
    }
	
	public void resolve(int iClientReference, String sHostName, DnsListener cDnsListener)
	{
		Trace.enter();
		try
		{
            Trace.log(this, "DnsQuery - iClientReference=%d, sHostName=%s", iClientReference, sHostName);
            HostResolver cDnsQueryThread = new HostResolver( iClientReference, cDnsListener, sHostName);
            Thread threadDnsQuery = new Thread(cDnsQueryThread);
            this.resolvers.put(iClientReference, cDnsQueryThread);
            
            // start thread.
            threadDnsQuery.start();
        }
        finally
        {
            Trace.exit();
        }
	}

	public void cancel(int iClientReference)
	{
		Trace.enter();
		try
		{
			Trace.log(this, "Cancel - iClientReference=%d", iClientReference);
			HostResolver resolver = this.resolvers.get(iClientReference);
			
			if (resolver != null)
			{
				resolver.cancel();
				this.resolvers.remove(iClientReference);
			}
		}
		finally
		{
			Trace.exit();
		}
	}
	
	/**
	 * Returns the distinct non-empty values of net.dns1 to net.dns4 in that order, each followed
	 * by ';'. For example dns1 = A, dns2 = A, dns3 empty, dns4 = B gives "A;B;". It returns an
	 * empty string if the class or its get method is not found, or if no property has a value.
	 */
	public String getDnsServers()
	{
		String sRet = "";
		Class<?> SystemProperties = null;
		
		try
		{
			SystemProperties = Class.forName("android.os.SystemProperties");
		}
		catch (ClassNotFoundException e)
		{
		}
		
		if (SystemProperties != null)
		{
			// Found class OK
			Method method = null;
			
			try
			{
				method = SystemProperties.getMethod("get", new Class[] {String.class});
			}
			catch (NoSuchMethodException e)
			{
			}
			
			if (method != null)
			{
				// Found method OK
				ArrayList<String> servers = new ArrayList<String>();
				
				for (String sDnsName : new String[] { "net.dns1", "net.dns2", "net.dns3", "net.dns4" })
				{
					String sDnsServer = null;
					
					try
					{
						// A failed invoke leaves sDnsServer null, so only that property is
						// skipped.
						sDnsServer = (String) method.invoke( null, sDnsName);
					}
					catch (IllegalArgumentException e)
					{
					}
					catch (IllegalAccessException e)
					{
					}
					catch (InvocationTargetException e)
					{
					}
					
					if ((sDnsServer != null) && !"".equals(sDnsServer) && !servers.contains(sDnsServer))
					{
						servers.add(sDnsServer);
						sRet += sDnsServer + ";";
					}
				}
			}
		}
		
		return sRet;
	}
}
