/*
 * Stores plain and encrypted key-value settings on top of abstract storage methods that subclasses
 * implement, and adds a Scope view that puts a counter prefix on every key. Secure values pass
 * through encrypt and decrypt: the caller's key bytes are hashed with MD5 and cut to an 8-byte DES
 * key, and the resulting encrypt/decrypt Cipher pair is cached by key content. Ciphertext is
 * stored as a string through TextCodec and read back with getStr. Failures are logged and become
 * null, or -1 for ints, instead of being thrown. Most steps run between CLock myLock and myUnlock
 * calls, and the unlock always sits in a finally block.
 */
package shared.MobileVoip;

import GarleLin.CLock;

import android.content.Context;

import solredor.MobileVoip.logging.Trace;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public abstract class MobileSettings
{
	protected String name;
	/**
	 * Set once in the constructor and reused by deriveKey for every key that is not yet cached.
	 */
	private MessageDigest digest = null;
	/**
	 * Keyed by the content of the key bytes, so each distinct key builds its ciphers only once.
	 */
	private Map<KeyWrapper, CipherPair> cipherCache = new HashMap<KeyWrapper, CipherPair>();

	/**
	 * Gives byte arrays value equality and hashing, so two arrays with the same bytes find the
	 * same cache entry. The array is held, not copied, so changing a key array after it is cached
	 * stops it matching its entry.
	 */
	private class KeyWrapper
	{
		private byte[] bytes;

		public KeyWrapper(byte[] b)
		{
			bytes = b;
		}

		@Override
		public boolean equals(Object o)
		{
			boolean result = false;
			if (o != null)
			{
				if (this == o)
				{
					result = true;
				}
				else if (o instanceof KeyWrapper)
				{
					KeyWrapper c = (KeyWrapper) o;
					result = Arrays.equals(bytes, c.bytes);
				}
			}
			return result;
		}

		@Override
		public int hashCode()
		{
			return Arrays.hashCode(bytes);
		}
	}

	private class CipherPair
	{
		public Cipher encryptor;
		public Cipher decryptor;
	}

	/**
	 * Returns the cached pair for this key, or builds and caches one. It returns null when cipher
	 * setup fails, and encrypt and decrypt check for that null.
	 */
	private CipherPair getCiphers(byte[] key)
	{
		KeyWrapper wrapper = new KeyWrapper(key);
		if (cipherCache.containsKey(wrapper))
		{
			return cipherCache.get(wrapper);
		}
		else
		{
			CipherPair result = null;
			CLock.getInstance().myLock();
			try
			{
				// The encryptor and decryptor are separate instances because each Cipher is
				// initialised in a single mode, and both use the same derived key.
				result = new CipherPair();
				SecretKey sk = deriveKey(key);
				result.encryptor = Cipher.getInstance("DES");
				result.encryptor.init(Cipher.ENCRYPT_MODE, sk);
				result.decryptor = Cipher.getInstance("DES");
				result.decryptor.init(Cipher.DECRYPT_MODE, sk);
				// Caching happens only after both ciphers are initialised, so a failed setup
				// leaves nothing in the cache and is retried on the next call.
				cipherCache.put(wrapper, result);
			}
			catch (NoSuchPaddingException e)
			{
				Trace.log(this, "Exception caught: %s", e.toString());
				result = null;
			}
			catch (NoSuchAlgorithmException e)
			{
				Trace.log(this, "Exception caught: %s", e.toString());
				result = null;
			}
			catch (InvalidKeyException e)
			{
				Trace.log(this, "Exception caught: %s", e.toString());
				result = null;
			}
			finally
			{
				CLock.getInstance().myUnlock();
			}
			return result;
		}
	}

	private SecretKey deriveKey(byte[] key)
	{
		// MD5 produces 16 bytes and only the first 8 become the DES key. For example, two keys
		// whose digests share their first 8 bytes get the same cipher key.
		byte[] digestbuffer = new byte[8];
		ByteBuffer derivedkey64 = ByteBuffer.wrap(digest.digest(key));
		derivedkey64.get(digestbuffer, 0, 8);
		return new SecretKeySpec(digestbuffer, "DES");
	}

	private String encrypt(byte[] key, String text)
	{
		String result = null;
		CLock.getInstance().myLock();
		try
		{
			CipherPair ciphers = getCiphers(key);
			if (ciphers == null)
			{
				result = null;
			}
			else
			{
				byte[] textbuffer = text.getBytes("UTF8");
				// The raw ciphertext bytes are turned into a string by TextCodec, so the storage
				// methods only ever receive strings.
				result = TextCodec.encode(ciphers.encryptor.doFinal(textbuffer));
			}
		}
		catch (BadPaddingException e)
		{
			Trace.log(this, "Exception caught: %s", e.toString());
			result = null;
		}
		catch (IllegalBlockSizeException e)
		{
			Trace.log(this, "Exception caught: %s", e.toString());
			result = null;
		}
		catch (UnsupportedEncodingException e)
		{
			Trace.log(this, "Exception caught: %s", e.toString());
			result = null;
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
		return result;
	}

	private String decrypt(byte[] key, String code)
	{
		String result = null;
		CLock.getInstance().myLock();
		try
		{
			CipherPair ciphers = getCiphers(key);
			if (ciphers == null)
			{
				result = null;
			}
			else
			{
				// Reverses encrypt: TextCodec text goes back to bytes, is decrypted, and is read
				// as UTF-8.
				byte[] textbuffer = TextCodec.decode(code);
				byte[] clearbuffer = ciphers.decryptor.doFinal(textbuffer);
				result = new String(clearbuffer, "UTF8");
			}
		}
		catch (BadPaddingException e)
		{
			Trace.log(this, "Exception caught: %s", e.toString());
			result = null;
		}
		catch (IllegalBlockSizeException e)
		{
			Trace.log(this, "Exception caught: %s", e.toString());
			result = null;
		}
		catch (UnsupportedEncodingException e)
		{
			Trace.log(this, "Exception caught: %s", e.toString());
			result = null;
		}
		catch (IOException e)
		{
			Trace.log(this, "Exception caught: %s", e.toString());
			result = null;
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
		return result;
	}

	private String encryptInt(byte[] key, int i)
	{
		return encrypt(key, Integer.toString(i));
	}

	/**
	 * Returns -1 when decryption gives null or text that is not a number, so a caller cannot tell
	 * these failures apart from a stored -1.
	 */
	private int decryptInt(byte[] key, String code)
	{
		CLock.getInstance().myLock();
		try
		{
			String result = decrypt(key, code);
			if (result == null)
			{
				Trace.log(this, "Decryption resulted in a null String");
				return -1;
			}
			return Integer.parseInt(result);
		}
		catch (NumberFormatException e)
		{
			Trace.log(this, "Exception caught: %s", e.toString());
			return -1;
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	public MobileSettings(String _name, Context ctx)
	{
		CLock.getInstance().myLock();
		try
		{
			Trace.log(this, "MobileSettings created for " + _name);
			try
			{
				// If MD5 is unavailable the error is only logged and digest stays null.
				digest = MessageDigest.getInstance("MD5");
			}
			catch (NoSuchAlgorithmException e)
			{
				Trace.log(this, "Exception chaught: %s", e.toString());
			}
			name = _name;
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	public abstract Boolean contains(String key);

	public abstract int getInt(String key, int defaultValue);

	public abstract String getStr(String key, String defaultValue);

	public abstract void putInt(String key, int value);

	public abstract void putString(String key, String value);

	public abstract Map<String, ?> getAll();

	public abstract void remove(String key);

	public String getSecureString(byte[] key, String name)
	{
		String e = getStr(name, "");
		return decrypt(key, e);
	}

	public String getDefaultString(String name)
	{
		return getStr(name, "");
	}

	/**
	 * Reads through getDefaultString, so a missing entry is read as an empty string before it is
	 * decrypted.
	 */
	public int getSecureInt(byte[] key, String name)
	{
		String e = getDefaultString(name);
		return decryptInt(key, e);
	}

	public void putSecureInt(byte[] key, String name, int value)
	{
		// If encryption fails, encryptInt returns null and that null is passed on to putString as
		// the stored value.
		putString(name, encryptInt(key, value));
	}

	public void putSecureString(byte[] key, String name, String value)
	{
		putString(name, encrypt(key, value));
	}

	public Scope scope()
	{
		return new Scope(this);
	}

	/**
	 * A view over the owner whose every key is prefixed with the current counter, so separate
	 * groups of entries can share one store.
	 */
	public class Scope
	{
		private MobileSettings owner;
		/**
		 * Starts at 0; every prefix is built from its current value at the time of the call.
		 */
		private int counter = 0;

		private Scope(MobileSettings owner)
		{
			this.owner = owner;
		}

		/**
		 * Moves the view to the next namespace. Entries written under the old counter stay in the
		 * store, but this view no longer reaches them.
		 */
		public void increment()
		{
			counter++;
		}

		private String prefixKey(String k)
		{
			// For example, with counter 2 and key "pin" the stored key is "[2]pin".
			return String.format("[%d]%s", counter, k);
		}

		public Boolean contains(String key)
		{
			return owner.contains(prefixKey(key));
		}

		public String getSecureString(byte[] key, String name)
		{
			name = prefixKey(name);
			return owner.getSecureString(key, name);
		}

		public String getDefaultString(String name)
		{
			// Goes through Scope.getStr rather than owner.getDefaultString, so the prefix is added
			// exactly once.
			return getStr(name, "");
		}

		public String getStr(String key, String def)
		{
			return owner.getStr(prefixKey(key), def);
		}

		public int getSecureInt(byte[] key, String name)
		{
			name = prefixKey(name);
			return owner.getSecureInt(key, name);
		}

		public int getInt(String key)
		{
			return getIntWithDefault(key, 0);
		}

		public int getIntWithDefault(String key, int def)
		{
			return owner.getInt(prefixKey(key), def);
		}

		public void putSecureInt(byte[] key, String name, int value)
		{
			name = prefixKey(name);
			owner.putSecureInt(key, name, value);
		}

		public void putSecureString(byte[] key, String name, String value)
		{
			name = prefixKey(name);
			owner.putSecureString(key, name, value);
		}

		public void putInt(String key, int value)
		{
			key = prefixKey(key);
			owner.putInt(key, value);
		}

		public void putString(String key, String value)
		{
			key = prefixKey(key);
			owner.putString(key, value);
		}

		public void clearScope()
		{
			// The closing bracket keeps the counters apart: with counter 1 the prefix "[1]" does
			// not match keys of counter 10, which start with "[10]".
			String prefix = String.format("[%d]", counter);
			ArrayList<String> removeKeys = new ArrayList<String>();
			for (Map.Entry<String, ?> entry : owner.getAll().entrySet())
			{
				String key = entry.getKey();
				if (key.startsWith(prefix))
				{
					removeKeys.add(entry.getKey());
				}
			}

			// Keys are collected first and removed afterwards, so nothing is removed while the
			// loop over the map from getAll is still running.
			for (String entry : removeKeys)
			{
				owner.remove(entry);
			}
		}
	}
}
