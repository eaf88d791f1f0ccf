/*
 * Wraps AES in CBC mode with PKCS5 padding. Callers cut the key and IV out of one hex digest with
 * the two getters, then pass both to encrypt or decrypt. Each call builds a fresh Cipher, so no
 * cipher state is kept between calls.
 */
package galmefen.webdav.virtual_storage;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5 for the remote downloader's protocol. The key and the IV both come from one hex
 * string (a SHA-512 digest): its first 32 bytes are the key, the 16 after them the IV.
 */
public class Aes {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	/** The 16-byte IV: bytes 32 to 47 of the hex string. */
	public byte[] getKeyBytes(String hex) {
		return fromHex(hex, 32, 16);
	}

	/** The 32-byte key: bytes 0 to 31 of the hex string. */
	public byte[] getKeyBytes32(String hex) {
		return fromHex(hex, 0, 32);
	}

	public byte[] encrypt(byte[] data, byte[] key32, byte[] iv) throws Exception {
		return cipher(Cipher.ENCRYPT_MODE, key32, iv).doFinal(data);
	}

	public byte[] decrypt(byte[] data, byte[] key32, byte[] iv) throws Exception {
		return cipher(Cipher.DECRYPT_MODE, key32, iv).doFinal(data);
	}

	private Cipher cipher(int mode, byte[] key32, byte[] iv) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(key32, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	private static byte[] fromHex(String hex, int offset, int length) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			// Each byte takes two hex characters, so byte 32 starts at character 64. The string
			// must hold at least (offset + length) * 2 characters, which is 96 for the IV, or
			// substring throws.
			int at = (offset + i) * 2;
			bytes[i] = (byte) Integer.parseInt(hex.substring(at, at + 2), 16);
		}
		return bytes;
	}
}
