/*
 * Java side of a native connection layer: a lazily created singleton whose native Init runs on the
 * first getInstance call. For the test server, service processor and VoIP gateway it offers
 * Set/Get pairs that flatten a holder object into a private native call, or collect native
 * out-values into a new holder. The remaining native methods pass the outcomes of DNS queries,
 * TCP/SSL and UDP connections, mail and web requests into native code, each tagged by an int id,
 * along with reconnect requests.
 */
package GarleLin.Connections;

import GarleLin.UserAccount.IUserAccount;

public class Connections
{
	public native int Init();

	private static Connections instance = null;

	private Connections()
	{
	}

	/**
	 * The first call builds the instance and runs Init before returning it; later calls return the
	 * same object and do not run Init again. The int result of Init is discarded.
	 */
	public static Connections getInstance()
	{
		if (instance == null)
		{
			instance = new Connections();
			instance.Init();
		}

		return instance;
	}


	/**
	 * Being a non-static inner class, an instance needs an enclosing Connections, as in
	 * getInstance().new TestConnectionServer(), so it cannot be created from a static context
	 * without one. Each setting is paired with an overrule_ flag passed alongside it.
	 */
	public class TestConnectionServer
	{
		public boolean	use_custom_settings;
		public String	address;
		public boolean	overrule_address;
		public int		port;
		public boolean	overrule_port;
		public String	vtpProxy;
		public boolean	overrule_vtpProxy;
		public boolean ssl;
		public boolean vtp;
		public boolean overrule_ssl_vtp;
	}


	/**
	 * Unpacks the fields in the exact order of the flat overload's parameters; a null argument
	 * throws a NullPointerException before any native call.
	 */
	public void SetTestConnectionServer( TestConnectionServer oSetTestConnectionServer )
	{
		SetTestConnectionServer( oSetTestConnectionServer.use_custom_settings, oSetTestConnectionServer.address, oSetTestConnectionServer.overrule_address,
			oSetTestConnectionServer.port, oSetTestConnectionServer.overrule_port, oSetTestConnectionServer.vtpProxy, oSetTestConnectionServer.overrule_vtpProxy,
			oSetTestConnectionServer.ssl, oSetTestConnectionServer.vtp, oSetTestConnectionServer.overrule_ssl_vtp );
	}


	public void SetTestConnectionServer( boolean use_custom_settings, String address, boolean overrule_address, int port, boolean overrule_port, String vtpProxy,
		boolean overrule_vtpProxy, boolean ssl, boolean vtp, boolean overrule_ssl_vtp )
	{
		setTestConnectionServer( use_custom_settings, address, overrule_address, port, overrule_port, vtpProxy, overrule_vtpProxy, ssl, vtp, overrule_ssl_vtp );
	}

	private native void setTestConnectionServer( boolean use_custom_settings, String address, boolean overrule_address, int port, boolean overrule_port,
		String vtpProxy, boolean overrule_vtpProxy, boolean ssl, boolean vtp, boolean overrule_ssl_vtp );


	/**
	 * Java passes primitives and String references by value, so each out-value travels in a
	 * one-element array whose index 0 native code may write; anything it leaves untouched comes
	 * back as false, 0 or null.
	 */
	public TestConnectionServer GetTestConnectionServer()
	{
		boolean[] use_custom_settings = new boolean[1];
		String[] address = new String[1];
		boolean[] overrule_address = new boolean[1];
		int[] port = new int[1];
		boolean[] overrule_port = new boolean[1];
		String[] vtpProxy = new String[1];
		boolean[] overrule_vtpProxy = new boolean[1];
		boolean[] ssl = new boolean[1];
		boolean[] vtp = new boolean[1];
		boolean[] overrule_ssl_vtp = new boolean[1];

		getTestConnectionServer( use_custom_settings, address, overrule_address, port, overrule_port, vtpProxy, overrule_vtpProxy, ssl, vtp,
			overrule_ssl_vtp );

		// A fresh holder is built on every call, so callers never share one and see no later
		// changes through it.
		TestConnectionServer oTestConnectionServer = new TestConnectionServer();
		oTestConnectionServer.use_custom_settings = use_custom_settings[0];
		oTestConnectionServer.address = address[0];
		oTestConnectionServer.overrule_address = overrule_address[0];
		oTestConnectionServer.port = port[0];
		oTestConnectionServer.overrule_port = overrule_port[0];
		oTestConnectionServer.vtpProxy = vtpProxy[0];
		oTestConnectionServer.overrule_vtpProxy = overrule_vtpProxy[0];
		oTestConnectionServer.ssl = ssl[0];
		oTestConnectionServer.vtp = vtp[0];
		oTestConnectionServer.overrule_ssl_vtp = overrule_ssl_vtp[0];

		return oTestConnectionServer;
	}

	private native void getTestConnectionServer( boolean[] use_custom_settings, String[] address, boolean[] overrule_address, int[] port, boolean[] overrule_port,
		String[] vtpProxy, boolean[] overrule_vtpProxy, boolean[] ssl, boolean[] vtp, boolean[] overrule_ssl_vtp );


	public class TestServiceProcessor
	{
		public boolean	use_custom_settings;
		public String	address;
		public boolean	overrule_address;
	}


	public void SetTestServiceProcessor( TestServiceProcessor oSetTestServiceProcessor )
	{
		SetTestServiceProcessor( oSetTestServiceProcessor.use_custom_settings, oSetTestServiceProcessor.address, oSetTestServiceProcessor.overrule_address );
	}


	public void SetTestServiceProcessor( boolean use_custom_settings, String address, boolean overrule_address )
	{
		setTestServiceProcessor( use_custom_settings, address, overrule_address );
	}

	private native void setTestServiceProcessor( boolean use_custom_settings, String address, boolean overrule_address );


	/**
	 * Same out-array pattern as GetTestConnectionServer, with only three values.
	 */
	public TestServiceProcessor GetTestServiceProcessor()
	{
		boolean[] use_custom_settings = new boolean[1];
		String[] address = new String[1];
		boolean[] overrule_address = new boolean[1];

		getTestServiceProcessor( use_custom_settings, address, overrule_address );

		TestServiceProcessor oTestServiceProcessor = new TestServiceProcessor();
		oTestServiceProcessor.use_custom_settings = use_custom_settings[0];
		oTestServiceProcessor.address = address[0];
		oTestServiceProcessor.overrule_address = overrule_address[0];

		return oTestServiceProcessor;
	}

	private native void getTestServiceProcessor( boolean[] use_custom_settings, String[] address, boolean[] overrule_address );


	public class TestVoipGateway
	{
		public boolean	use_custom_settings;
		public String	address;
		public boolean	overrule_address;
	}


	public void SetTestVoipGateway( TestVoipGateway oSetTestVoipGateway )
	{
		SetTestVoipGateway( oSetTestVoipGateway.use_custom_settings, oSetTestVoipGateway.address, oSetTestVoipGateway.overrule_address );
	}


	public void SetTestVoipGateway( boolean use_custom_settings, String address, boolean overrule_address )
	{
		setTestVoipGateway( use_custom_settings, address, overrule_address );
	}

	private native void setTestVoipGateway( boolean use_custom_settings, String address, boolean overrule_address );


	public TestVoipGateway GetTestVoipGateway()
	{
		boolean[] use_custom_settings = new boolean[1];
		String[] address = new String[1];
		boolean[] overrule_address = new boolean[1];

		getTestVoipGateway( use_custom_settings, address, overrule_address );

		TestVoipGateway oTestVoipGateway = new TestVoipGateway();
		oTestVoipGateway.use_custom_settings = use_custom_settings[0];
		oTestVoipGateway.address = address[0];
		oTestVoipGateway.overrule_address = overrule_address[0];

		return oTestVoipGateway;
	}

	private native void getTestVoipGateway( boolean[] use_custom_settings, String[] address, boolean[] overrule_address );


	/**
	 * The native side reports the connection type as an int, which
	 * IUserAccount.ConnectionType.parse turns into the enum value.
	 */
	public IUserAccount.ConnectionType GetConnectionType()
	{
		return IUserAccount.ConnectionType.parse( getConnectionType() );
	}

	private native int getConnectionType();


	/**
	 * From here down, every method is native and is called from Java to deliver a result; the int
	 * id in first place identifies which query, connection, mail or web request the result belongs
	 * to.
	 */
	public native void DnsQueryResultError( int queryId, String host, String errorText );

	public native void DnsQueryResultOk( int queryId, String host, String ipAddress );


	public native void ConnectionResultTcpSslConnectionConnected( int iConnectionId );


	/**
	 * The byte count travels apart from the array, so the number of bytes to use is iBufferLength,
	 * not necessarily baBuffer.length.
	 */
	public native void ConnectionResultTcpSslConnectionData( int iConnectionId, byte[] baBuffer, int iBufferLength );


	public native void ConnectionResultTcpSslConnectionClosed( int iConnectionId, int iConnectionCloseCode, String sAdditionalErrorInfo );


	public native void ConnectionResultTcpSslConnectionError( int iConnectionId, int iConnectionErrorType, int iConnectionErrorCode, String sAdditionalErrorInfo );


	public native void ConnectionResultUdpConnectionData( int iConnectionId, byte[] baBuffer, int iBufferLength );


	public native void ConnectionMailResultOk( int iMailId );


	public native void ConnectionMailResultError( int iMailId, String sErrorText );

	/**
	 * payloadSize likewise gives the number of payload bytes apart from the array length,
	 * alongside the HTTP status code and content type.
	 */
	public native void ConnectionResultWebResponseData( int requestId, int httpStatusCode, byte[] payloadBuffer, int payloadSize, String contentType );
	
	public native void ReconnectRequest();

	public native void SetFastReconnect();
}
