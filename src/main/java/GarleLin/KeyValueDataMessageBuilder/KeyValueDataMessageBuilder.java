/*
 * Wraps a native key/value message held through a long handle. Create or Claim gets the handle,
 * and the chaining methods fill it on the native side. Send and Release pass it to their native
 * counterparts. The released flag records whether this object still owns the handle, so finalize
 * frees it only when Release was never called.
 */
package GarleLin.KeyValueDataMessageBuilder;

public class KeyValueDataMessageBuilder
{
	/**
	 * -1 stands for "no native handle". Every native call receives this value as it is.
	 */
	private long nativeHandle = -1;
	
	/**
	 * Starts true, so an object without a handle is never released by finalize. Only Create and a
	 * successful Claim set it to false.
	 */
	private boolean released = true;
	
	public static KeyValueDataMessageBuilder Create (String category)
	{
		KeyValueDataMessageBuilder builder = new KeyValueDataMessageBuilder ();
		// The handle from CreateNative is stored without a check, and released becomes false
		// whatever value comes back.
		builder.nativeHandle =  builder.CreateNative (category);
		builder.released = false;
		
		builder.SetCategory (category);
		
		return builder;
	}
	
	private native long CreateNative (String category);
	
	public KeyValueDataMessageBuilder Clear ()
	{
		Clear (nativeHandle);
		return this;
	}
	
	public static KeyValueDataMessageBuilder Claim (long handle)
	{
		KeyValueDataMessageBuilder builder = new KeyValueDataMessageBuilder ();
		builder.nativeHandle = builder.ClaimNative (handle);
		builder.released = builder.nativeHandle <= -1;
		
		// A claimed handle of -1 or lower makes this return null; released stays true then.
		return builder.nativeHandle <= -1 ? null : builder;
	}
	
	private native long ClaimNative (long nativeHandle);
	
	public KeyValueDataMessageBuilder SetCategory (String category)
	{
		SetCategory (nativeHandle, category);
		return this;
	}
	
	public KeyValueDataMessageBuilder Add (String key, int value)
	{
		AddInt (nativeHandle, key, value);
		return this;
	}
	
	public KeyValueDataMessageBuilder Add (String key, String value)
	{
		AddString (nativeHandle, key, value);
		return this;
	}
	
	public KeyValueDataMessageBuilder Remove (String key)
	{
		Remove (nativeHandle, key);
		return this;
	}
	
	public boolean ContainsKey (String key)
	{
		return ContainsKey (nativeHandle, key);
	}
	
	public boolean Send ()
	{
		return Send (nativeHandle);
	}
	
	public boolean Release ()
	{
		// The flag is set before the native call, so finalize skips Release even when this call
		// returns false.
		released = true;
		return Release (nativeHandle);
	}
	
	private native void SetCategory (long handle, String category);
	private native void AddInt (long handle, String key, int value);
	private native void AddString (long handle, String key, String value);
	private native void Remove (long handle, String key);
	private native boolean ContainsKey (long handle, String key);
	private native void Clear (long handle);
	
	
	private native boolean Send (long handle);
	private native boolean Release (long handle);
	
	@Override
	protected void finalize() throws Throwable
	{
		// Runs Release only for an object that still owns its handle, which avoids freeing it a
		// second time after an explicit Release.
		if (!released)
			Release ();
		super.finalize ();
	}
}
