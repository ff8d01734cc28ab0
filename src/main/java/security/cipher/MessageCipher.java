package security.cipher;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of message texts, blobs and server requests (AES in counter mode). The mode picks
 * the key: 0 a message, keyed by the sender's code; 2 a stored item, keyed by the sender's code
 * and private key; 4 a request to the server, keyed by the user's code. Encrypted data starts
 * with a marker naming its mode, so decryption with mode 128 takes the mode from the data, and
 * data without the marker is returned as it is.
 */
public class MessageCipher {

	public static final int MESSAGE = 0;
	public static final int PRIVATE = 2;
	public static final int SERVER = 4;
	public static final int AS_MARKED = 128;

	private static final byte[] MARKER = {'#', 'E'};
	private static final String TEXT_MARKER = "#E";
	private static final SecureRandom random = new SecureRandom();

	public static String encrypt(String text, int userCode, int key, int mode){
		return encrypt(text, String.valueOf(userCode), key, mode);
	}

	public static String encrypt(String text, String user, int key, int mode){
		if(text == null){
			return null;
		}
		byte[] data = crypt(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8), user, key, mode);
		return TEXT_MARKER + mode + ":" + Base64.getEncoder().encodeToString(data);
	}

	public static String encryptString(String text, int userCode, int key, int mode){
		return encrypt(text, userCode, key, mode);
	}

	public static String decrypt(String text, int userCode, int key, int mode){
		return decrypt(text, String.valueOf(userCode), key, mode);
	}

	/**
	 * The plain text; text without the marker is returned unchanged, and marked text that is
	 * not valid (bad encoding) gives null.
	 */
	public static String decrypt(String text, String user, int key, int mode){
		if(text == null || !text.startsWith(TEXT_MARKER)){
			return text;
		}
		int colon = text.indexOf(':');
		if(colon < 0){
			return text;
		}
		try{
			int marked = Integer.parseInt(text.substring(TEXT_MARKER.length(), colon));
			byte[] data = Base64.getDecoder().decode(text.substring(colon + 1));
			byte[] plain = crypt(Cipher.DECRYPT_MODE, data, user, key, mode == AS_MARKED ? marked : mode);
			return plain == null ? null : new String(plain, StandardCharsets.UTF_8);
		}catch(IllegalArgumentException e){
			return null;
		}
	}

	public static String decryptString(String text, int userCode, int key, int mode){
		return decrypt(text, userCode, key, mode);
	}

	/** Decrypts received text (mode 128: as marked). */
	public static String transform(String text, int userCode, int key, int mode){
		return decrypt(text, userCode, key, mode);
	}

	public static byte[] encryptBytes(byte[] data, int userCode, int key, int mode){
		if(data == null){
			return null;
		}
		byte[] sealed = crypt(Cipher.ENCRYPT_MODE, data, String.valueOf(userCode), key, mode);
		byte[] result = new byte[MARKER.length + 1 + sealed.length];
		System.arraycopy(MARKER, 0, result, 0, MARKER.length);
		result[MARKER.length] = (byte) mode;
		System.arraycopy(sealed, 0, result, MARKER.length + 1, sealed.length);
		return result;
	}

	/**
	 * The plain bytes; data without the marker is returned unchanged.
	 */
	public static byte[] decryptBytes(byte[] data, int userCode, int key, int mode){
		if(data == null || data.length <= MARKER.length + 16 || data[0] != MARKER[0] || data[1] != MARKER[1]){
			return data;
		}
		int marked = data[MARKER.length] & 0xff;
		byte[] sealed = Arrays.copyOfRange(data, MARKER.length + 1, data.length);
		return crypt(Cipher.DECRYPT_MODE, sealed, String.valueOf(userCode), key, mode == AS_MARKED ? marked : mode);
	}

	/**
	 * Encrypts to iv + cipher text, or decrypts that form back.
	 */
	private static byte[] crypt(int direction, byte[] data, String user, int key, int mode){
		try{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			String material = "uvc:" + mode + ":" + user + ":" + (mode == PRIVATE ? key : 0);
			byte[] secret = Arrays.copyOf(digest.digest(material.getBytes(StandardCharsets.UTF_8)), 16);
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			if(direction == Cipher.ENCRYPT_MODE){
				byte[] iv = new byte[16];
				random.nextBytes(iv);
				cipher.init(direction, new SecretKeySpec(secret, "AES"), new IvParameterSpec(iv));
				byte[] body = cipher.doFinal(data);
				byte[] result = new byte[iv.length + body.length];
				System.arraycopy(iv, 0, result, 0, iv.length);
				System.arraycopy(body, 0, result, iv.length, body.length);
				return result;
			}
			if(data.length < 16){
				return null;
			}
			cipher.init(direction, new SecretKeySpec(secret, "AES"), new IvParameterSpec(data, 0, 16));
			return cipher.doFinal(data, 16, data.length - 16);
		}catch(GeneralSecurityException e){
			throw new IllegalStateException(e);
		}
	}
}
