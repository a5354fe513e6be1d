/*
 * Hashes a string with SHA-1 into a 40-character lowercase hex string, two digits per digest byte;
 * if the algorithm is unavailable it returns an empty string.
 */
package app.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtil {

	// sha-1
	
	public static String sha1(String OriginalKey)
	{
		String hashkey = "";

		byte[] arrkey = OriginalKey.getBytes();

		try
		{
			MessageDigest shaMsgDigest = MessageDigest.getInstance("SHA-1");
			byte[] msgDigest = shaMsgDigest.digest(arrkey);

			for(int i = 0; i < msgDigest.length; i++){
				hashkey += String.format("%02x", msgDigest[i]);
			}
		}
		catch(NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}

		return hashkey;
	}

	
	
}
