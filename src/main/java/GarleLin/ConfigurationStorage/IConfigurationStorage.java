/*
 * Declares the contract through which the host supplies application and device facts and persists
 * the user account, address lists per server type, proxy addresses and key-value settings. Several
 * getters fill a holder object or list made by the caller instead of returning a new one, and some
 * report with a boolean whether anything was found. Every account, address and single-setting call
 * takes an encryption key, while the bulk client-settings store does not.
 */
package GarleLin.ConfigurationStorage;

import java.util.List;

public interface IConfigurationStorage
{
	public class CApplicationInfo
	{
		public ApplicationType	eApplicationType;
		public Platform			ePlatform;
		public int				iMajor;
		public int				iMinor;
		public int				iBuild;
		public String			sApplicationName;

		@Override
		public String toString()
		{
			// eApplicationType and ePlatform are dereferenced with toString(), so calling this on
			// a holder that has not been filled throws a NullPointerException; the int fields and
			// a null sApplicationName format without error.
			return String.format("eApplicationType{%s}, ePlatform{%s},iMajor{%d}, iMinor{%d}, iBuild{%d},sApplicationName{%s}",
				eApplicationType.toString(), ePlatform.toString(), iMajor, iMinor, iBuild, sApplicationName);
		}
	}

	/**
	 * Each constant carries an explicit id that need not match its ordinal: ScydoTest has ordinal
	 * 6 but id 100, so persist or compare getId() rather than ordinal().
	 */
	enum ApplicationType
	{
		MobileVoip(1), Scydo(2), SoftDialer(3), SipGo(4), YourDialer(5), MobiCalls(6), ScydoTest(100);

		private final int id;

		ApplicationType(int id)
		{
			this.id = id;
		}

		public int getId()
		{
			return id;
		}
	}


	enum Platform
	{
		/**
		 * Here the ids run 0 to 8 in declaration order, matching the ordinals.
		 */
		platformUnknown(0), platformWindowsDesktop(1), platformiOS(2), platformAndroid(3), platformSymbian(4), platformBlackBerry(5), platformWP7(
			6), platformVoipClientMac(7), platformWindowsMobile(8);
		private final int id;

		Platform(int id)
		{
			this.id = id;
		}

		public int getId()
		{
			return id;
		}
	}


	;


	public int IConfigurationStorageGetMsTimestamp();

	public void IConfigurationStorageGetApplicationInfo( CApplicationInfo oResult );

	public String IConfigurationStorageGetDeviceInfoProximitySensorName();

	public String IConfigurationStorageGetAppLanguage();

	public String IConfigurationStorageGetOsLanguage();

	public String IConfigurationStorageGetImeiNumber();

	public class CUniqueNr
	{
		public String sNumber;
	}


	public boolean IConfigurationStorageGetUniqueNr( CUniqueNr oResult );

	public class CAccount
	{
		public String sUserName;
		public String sPassword;
	}


	/**
	 * The account is read with the given encryption key; the boolean tells whether one was found.
	 */
	public boolean IConfigurationStorageGetUserAccount( byte[] baEncryptionKey, CAccount oResult );

	public boolean IConfigurationStorageStoreUserAccount( byte[] baEncryptionKey, CAccount oInput );

	public class CWellKnownAddress
	{
		public String sIpAddress;
		public int iPortNr;
	}


	/**
	 * Fills the caller's list rather than returning one; sServerType selects which stored list is
	 * read.
	 */
	public boolean IConfigurationStorageLoadWellKnownIpAddressArray( byte[] baEncryptionKey, String sServerType, List<CWellKnownAddress> oResult );

	public void IConfigurationStorageStoreWellKnownIpAddressArray( byte[] baEncryptionKey, String sServerType, CWellKnownAddress[] saInput );

	public class CProxyAddress
	{
		public String sIpAddress;
		public int iPortNr;
		public String sSslServiceName;
	}


	public boolean IConfigurationStorageLoadProxyIpAddressArray( byte[] baEncryptionKey, List<CProxyAddress> oResult );

	public void IConfigurationStorageStoreProxyIpAddressArray( byte[] baEncryptionKey, CProxyAddress[] saInput );

	public class CSetting
	{
		public String sKey;
		public String sValue;
	}


	/**
	 * oResult carries the key in and the value out; false means no value is stored for that key.
	 */
	public boolean IConfigurationStorageSettingGet( byte[] baEncryptionKey, CSetting oResult );

	public void IConfigurationStorageSettingSet( byte[] baEncryptionKey, CSetting oInput );

	public void IConfigurationStorageStoreClientSettings( String[] saKeys, int[] iaValueTypes, String[] saValues );
}
