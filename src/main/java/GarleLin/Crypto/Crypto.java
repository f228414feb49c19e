package GarleLin.Crypto;

import android.annotation.SuppressLint;

import solredor.MobileVoip.logging.Trace;

import java.security.Key;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto
{
	private static Crypto instance = null;
	
	public static final int CIPHER_AES_CM = 0;

    @SuppressLint("UseSparseArrays")
	private final HashMap<Integer, CipherHolder> ciphers = new HashMap<Integer, CipherHolder>();
	
    @SuppressLint("UseSparseArrays")
	private final HashMap<Integer, Mac> macs = new HashMap<Integer, Mac>();
	
	public static Crypto getInstance ()
	{
		if (instance == null)
			instance = new Crypto ();
		return instance;
	}
	/**
	 * This class is a singleton class
	 */
	private Crypto ()
	{
	}

	/**
	 * This method shall store the cipher under the given id.
	 * 
	 * @param id The id of the cipher to store.
	 * @param cipher_type The cipher type to create
	 * @param key The key used for encryption
	 * @return The operation was successful or not
	 */
	public boolean OpenCipher (int id, int cipher_type, byte[] key)
	{
		Trace.enter ();
		try
		{
			// Only CIPHER_AES_CM is accepted; any other type returns false and stores nothing.
			switch (cipher_type)
			{
			// AES-CM
			case CIPHER_AES_CM:
				try {
					// CTR mode with NoPadding keeps ciphertext the same length as plaintext, which
					// the in-place Encrypt and Decrypt rely on.
					Cipher encryptCipher = Cipher.getInstance ("AES/CTR/NoPadding");
					// Encryption and decryption use separate Cipher objects so each direction
					// keeps its own counter state.
					Cipher decryptCipher = Cipher.getInstance ("AES/CTR/NoPadding");
					CipherHolder holder = new CipherHolder (encryptCipher, decryptCipher, new SecretKeySpec (key, "AES"));
					// Opening an id that is already in use replaces the earlier holder.
					ciphers.put (id, holder);

					Trace.log (this, "Cipher AES/CTR/NoPadding opened");
					break;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Trace.log (this, "Could not create cipher: %s", e.getMessage ());
					return false;
				}

				// Unknown cipher
			default:
				Trace.log (this, "Unknown cipher");
				return false;
			}
			return true;
		}
		finally
		{
			Trace.exit ();
		}
	}
	
	/**
	 * This method shall close the cipher with the given id.
	 * 
	 * @param cipher_id The id of the cipher to close.
	 */
	public void CloseCipher (int cipher_id)
	{
		Trace.enter ();
		try
		{
			ciphers.remove (cipher_id);
		}
		finally
		{
			Trace.exit ();
		}
	}

	/**
	 * This method shall reset the encryption cipher of the given id
	 * 
	 * @param cipher_id The id of the cipher to reset.
	 * @param opening_vector The opening vector bytes
	 */
	public boolean ResetEncrypt (int cipher_id, byte[] opening_vector)
	{
		// A cipher id that was never opened yields null, and the call below then throws; the catch
		// turns that into a false return.
		CipherHolder cipher = ciphers.get (cipher_id);
		try
		{
			// The IV must be set by this call before any Encrypt on this id, because the cipher
			// has no IV until it is initialised.
			cipher.getEncryptCipher ().init (Cipher.ENCRYPT_MODE, cipher.getKey (), new IvParameterSpec (opening_vector));
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Trace.log (this, "Could not reset encryption: %s", e.getMessage ());
			return false;
		}
	}
	
	/**
	 * This method shall reset the decryption cipher of the given id
	 * 
	 * @param cipher_id The id of the cipher to reset.
	 * @param opening_vector The opening vector bytes
	 */
	public boolean ResetDecrypt (int cipher_id, byte[] opening_vector)
	{
		CipherHolder cipher = ciphers.get (cipher_id);
		try
		{
			cipher.getDecryptCipher ().init (Cipher.DECRYPT_MODE, cipher.getKey (), new IvParameterSpec (opening_vector));
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Trace.log (this, "Could not reset decryption: %s", e.getMessage ());
			return false;
		}
	}
	
	/**
	 * This method encrypts the data in place using the encryption cipher
	 * with the given id.
	 * 
	 * @param cipher_id The id of the cipher to encrypt the package with
	 * @param mirror_index Not used
	 * @param data The data that shall be encrypted
	 * 
	 * @return If encryption was successful.
	 */
	public boolean Encrypt (int cipher_id, byte[] mirror_index, byte[] data)
	{
		CipherHolder cipher = ciphers.get (cipher_id);
		try
		{
			// Input and output are the same array at offset 0, so data is overwritten with its
			// ciphertext. The counter carries on across calls until the next reset.
			cipher.getEncryptCipher ().update (data, 0, data.length, data, 0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Trace.log (this, "Could not encrypt data: %s", e.getMessage ());
			return false;
		}
		return true;
	}
	
	/**
	 * This method decrypts the data in place using the decryption cipher
	 * with the given id.
	 * 
	 * @param cipher_id The id of the cipher to decrypt the package with
	 * @param mirror_index Not used
	 * @param data The data that shall be decrypted
	 * 
	 * @return If decryption was successful.
	 */
	public boolean Decrypt (int cipher_id, byte[] mirror_index, byte[] data)
	{
		CipherHolder cipher = ciphers.get (cipher_id);
		try
		{
			// Same in-place update as Encrypt, on the decrypt cipher; it needs a prior
			// ResetDecrypt.
			cipher.getDecryptCipher ().update (data, 0, data.length, data, 0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Trace.log (this, "Could not decrypt data: %s", e.getMessage ());
			return false;
		}
		return true;
	}
	
	/**
	 * Initializes a SHA1 HMAC
	 * 
	 * @param id The id of the HMAC
	 * @param key The key to use
	 */
	public boolean SHA1HMACInit (int id, byte[] key)
	{
		try
		{
			Mac mac = Mac.getInstance ("HmacSHA1");
			
			SecretKeySpec key_spec = new SecretKeySpec (key, "HmacSHA1");
			mac.init (key_spec);
			macs.put (id, mac);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Trace.log (this, "Could not create SHA1 HMAC: %s", e.getMessage ());
			return false;
		}
		return true;
	}
	
	/**
	 * Updates a SHA1 HMAC
	 * 
	 * @param id The id of the HMAC
	 * @param data The data to process
	 */
	public boolean SHA1HMACUpdate (int id, byte[] data)
	{
		// This has no try block, so an unknown id throws NullPointerException to the caller
		// instead of returning false.
		Mac mac = macs.get (id);
		mac.update (data);
		return true;
	}
	
	/**
	 * Finalizes calculation of a SHA1 HMAC
	 * 
	 * @param id The id of the HMAC
	 * @param result The result buffer
	 */
	public boolean SHA1HMACFinal (int id, byte[] result)
	{
		try
		{
			// The MAC is removed before finishing, so each id can be finalised once; a new
			// SHA1HMACInit is needed to reuse it.
			Mac mac = macs.remove (id); 
			// result must have room from offset 0 for the 20-byte HMAC-SHA1 output, or doFinal
			// throws and false is returned.
			mac.doFinal (result, 0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Trace.log (this, "Could not create SHA1 HMAC (Final): %s", e.getMessage ());
			return false;
		}
		return true;
	}
	
	/**
	 * This class describing a cipher holder.
	 */
	private class CipherHolder
	{
		/** The cipher to use for encryption */
		private Cipher encryptCipher;
		/** The cipher to use for decryption */
		private Cipher decryptCipher;
		/** The used key */
		private Key key;
		
		/**
		 * Creates a new cipher holder from the given parameters.
		 * 
		 * @param encryptCipher The encrypt cipher.
		 * @param decryptCipher The decrypt cipher.
		 * @param key The complete key.
		 */
		public CipherHolder (Cipher encryptCipher, Cipher decryptCipher, Key key)
		{
			this.encryptCipher = encryptCipher;
			this.decryptCipher = decryptCipher;
			this.key = key;
		}
		
		/**
		 * Returns the encryption cipher.
		 * 
		 * @return The encryption cipher
		 */
		public Cipher getEncryptCipher ()
		{
			return encryptCipher;
		}
		
		/**
		 * Returns the decryption cipher.
		 * 
		 * @return The decryption cipher
		 */
		public Cipher getDecryptCipher ()
		{
			return decryptCipher;
		}
		
		/**
		 * Returns the key of the cipher
		 */
		public Key getKey ()
		{
			return key;
		}
	}

	/**
	 * Initializes the crypto subsystem.
	 */
	public native int Init();
}
