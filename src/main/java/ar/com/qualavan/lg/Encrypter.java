/*
 * Keeps two 16-byte keys as shared static state and uses the first as a two-key triple-DES key in
 * CBC mode without padding, so data must be a multiple of eight bytes long. getCipher reads
 * whichever key is current, so setKeys and recalculateKeys change every later encrypt and decrypt.
 * Bytes move in and out as unsigned ints 0..255.
 */
package ar.com.qualavan.lg;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class Encrypter 
{
	private static int[] wklpKey = new int[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
	private static int[] xiKey = new int[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};

	/**
	 * Stores the given arrays themselves, not copies; both need at least 16 entries for
	 * recalculateKeys and getCipher.
	 */
	public static void setKeys(int[] argWklpKey, int[] argXiKey)
	{
		wklpKey = argWklpKey;
		xiKey = argXiKey;
	}

	/**
	 * Rotation: newXi = xi XOR wklp; wklp becomes the encryption of newXi under the old wklp,
	 * XORed with the old xi; xi becomes newXi. On any failure both keys stay unchanged.
	 */
	public static void recalculateKeys()
	{
		int[] newXi = new int[16];

		for (int i = 0; i < 16; i++)
			newXi[i] = xiKey[i] ^ wklpKey[i];

		byte[] newXiKey = new byte[newXi.length];

		for (int i = 0; i < newXi.length; i++)
			newXiKey[i] = (byte)newXi[i];

		try 
		{
			Cipher cipher = getCipher(Cipher.ENCRYPT_MODE);
			
			// encrypting the Xi key 
			byte[] cipherText = cipher.doFinal(newXiKey);
			
			int[] tmp = new int[16];

			for (int i = 0; i < 16; i++)
				tmp[i] = Byte.toUnsignedInt(cipherText[i]) ^ xiKey[i];

			// Assigned only after encrypting, because getCipher reads wklpKey and must still see
			// the old key.
			wklpKey = tmp;
			xiKey = newXi;
    	}
        catch (Exception e) 
        {
        	Logger.getLogger("Encrypter").log(Level.SEVERE, "recalculate_keys", e);
        	e.printStackTrace();
        }
	}
	
	/**
	 * Takes the low byte of each Integer and returns the ciphertext as unsigned values, or null
	 * when the cipher throws, for example on a length that is not a multiple of eight.
	 */
	public static int[] encrypt(List<Integer> data)
	{
		int[] result = null;
		
		byte[] dataToEncrypt = new byte[data.size()];
		
		for (int i = 0; i < data.size(); i++)
			dataToEncrypt[i] = data.get(i).byteValue();
		
        try 
        {
			Cipher cipher = getCipher(Cipher.ENCRYPT_MODE);
			
			byte[] cipherText = cipher.doFinal(dataToEncrypt);
			
			result = new int[cipherText.length];
			
			for (int i = 0; i < cipherText.length; i++)
				result[i] = Byte.toUnsignedInt(cipherText[i]);
        }
        catch (Exception e) 
        {
        	Logger.getLogger("Encrypter").log(Level.SEVERE, "encrypt", e);
        }
		
		return result;
    }

    /**
     * Mirror of encrypt in decrypt mode, with the same null result on failure.
     */
    public static int[] decrypt(List<Integer> data) 
    {
    	int[] result = null;
		
		byte[] dataToDecrypt = new byte[data.size()];
		
		for (int i = 0; i < data.size(); i++)
			dataToDecrypt[i] = data.get(i).byteValue();
		
        try 
        {
			Cipher cipher = getCipher(Cipher.DECRYPT_MODE);
			
			byte[] plainText = cipher.doFinal(dataToDecrypt);
			
			result = new int[plainText.length];
			
			for (int i = 0; i < plainText.length; i++)
				result[i] = Byte.toUnsignedInt(plainText[i]);
        }
        catch (Exception e) 
        {
        	Logger.getLogger("Encrypter").log(Level.SEVERE, "decrypt", e);
        }
		
		return result;
    }
    
    /**
     * Builds a new cipher on each call from the current wklpKey, so no chaining state carries over
     * between messages.
     */
    private static Cipher getCipher(int operation) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, 
    	InvalidKeyException, NoSuchPaddingException, InvalidKeySpecException
    {
    	DESedeKeySpec deSedeKeySpec;
    	
    	byte[] wklpKeyBytes = new byte[wklpKey.length];
    	
    	for (int i = 0; i < wklpKey.length; i++)
    		wklpKeyBytes[i] = (byte)wklpKey[i];
    	
    	// 24-byte two-key 3DES key: K1 K2 K1
    	byte[] secretWklpKey = new byte[24];
    	
    	System.arraycopy(wklpKeyBytes, 0, secretWklpKey, 0, 16);
    	System.arraycopy(wklpKeyBytes, 0, secretWklpKey, 16, 8);
    	
    	deSedeKeySpec = new DESedeKeySpec(secretWklpKey);

        SecretKey secretKey = SecretKeyFactory.getInstance("DESede").generateSecret(deSedeKeySpec);
        
        // Every message starts its CBC chain from the same eight zero bytes, so no IV travels with
        // the data.
        IvParameterSpec iv = new IvParameterSpec(new byte[8]);
		Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
		cipher.init(operation, secretKey, iv);
		return cipher;
    }

	public static int[] getWklpKey() {
		return wklpKey;
	}

	public static int[] getXiKey() {
		return xiKey;
	}
}
