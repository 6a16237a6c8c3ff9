// Stand-in for the native cipher library (NativeDCipher) of the encrypt/decrypt commands and the
// SOAP client. Own format: "DCF1", four key-check bytes, a random IV and the AES/CBC cipher text,
// keyed by SHA-256 over the key text and the matrix. With the text flag set (the callers then
// triple the output buffer) the result is written as hex digits, so it can be kept as text.
// Return codes are the ones the callers map: 0 done, 1 can't open the source, 2 can't create the
// new file, 3 already encrypted, 4 not encrypted, 7 cipher error, 8 buffer too small, 9 wrong key.
// The callers pass no file name to the buffer calls, so those work on buffers only.
package com.milerel.kclientlibv40;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class NativeDCipher {
	private static final byte[] MAGIC = { 'D', 'C', 'F', '1' };
	private static final int HEADER = 24;

	public static int EncryptFile(String source, String dest, String key, int[] matrix, boolean text, boolean flag) {
		byte[] data;
		try {
			data = Files.readAllBytes(new File(source).toPath());
		} catch (Exception e) {
			return 1;
		}
		if (isEncrypted(data))
			return 3;
		byte[] out = encrypt(data, data.length, key, matrix, text);
		if (out == null)
			return 7;
		return write(dest, out);
	}

	public static int DecryptFile(String source, String dest, String key, int[] matrix, boolean text, boolean flag) {
		byte[] data;
		try {
			data = Files.readAllBytes(new File(source).toPath());
		} catch (Exception e) {
			return 1;
		}
		int[] size = new int[1];
		byte[] out = new byte[data.length];
		int rc = DecryptFromFileOrBuffer(key, matrix, null, data, data.length, out, size, text, flag);
		if (rc != 0)
			return rc;
		return write(dest, Arrays.copyOf(out, size[0]));
	}

	public static int EncryptToFileOrBuffer(byte[] data, int length, String key, int[] matrix, String file, byte[] out, int[] outSize,
			boolean text, boolean flag) {
		if (isEncrypted(Arrays.copyOf(data, length)))
			return 3;
		byte[] result = encrypt(data, length, key, matrix, text);
		if (result == null)
			return 7;
		if (result.length > out.length)
			return 8;
		System.arraycopy(result, 0, out, 0, result.length);
		outSize[0] = result.length;
		return 0;
	}

	public static int DecryptFromFileOrBuffer(String key, int[] matrix, String file, byte[] in, int length, byte[] out, int[] outSize,
			boolean text, boolean flag) {
		byte[] data = Arrays.copyOf(in, length);
		if (text)
			data = fromHex(data);
		if (data == null || !isEncrypted(data) || data.length < HEADER + 16)
			return 4;
		byte[] digest = keyDigest(key, matrix);
		for (int i = 0; i < 4; i++)
			if (data[4 + i] != digest[16 + i])
				return 9;
		byte[] clear;
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(digest, 0, 16, "AES"), new IvParameterSpec(data, 8, 16));
			clear = cipher.doFinal(data, HEADER, data.length - HEADER);
		} catch (Exception e) {
			return 7;
		}
		if (clear.length > out.length)
			return 8;
		System.arraycopy(clear, 0, out, 0, clear.length);
		outSize[0] = clear.length;
		return 0;
	}

	private static byte[] encrypt(byte[] data, int length, String key, int[] matrix, boolean text) {
		byte[] digest = keyDigest(key, matrix);
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(digest, 0, 16, "AES"), new IvParameterSpec(iv));
			byte[] sealed = cipher.doFinal(data, 0, length);
			byte[] out = new byte[HEADER + sealed.length];
			System.arraycopy(MAGIC, 0, out, 0, 4);
			System.arraycopy(digest, 16, out, 4, 4);
			System.arraycopy(iv, 0, out, 8, 16);
			System.arraycopy(sealed, 0, out, HEADER, sealed.length);
			return text ? toHex(out) : out;
		} catch (Exception e) {
			return null;
		}
	}

	private static boolean isEncrypted(byte[] data) {
		if (data.length >= 8 && data[0] == '4' && data[1] == '4')
			data = fromHex(Arrays.copyOf(data, 8));
		return data != null && data.length >= 4 && Arrays.equals(Arrays.copyOf(data, 4), MAGIC);
	}

	private static byte[] keyDigest(String key, int[] matrix) {
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			sha.update(key.getBytes("UTF-8"));
			for (int m : matrix)
				sha.update((byte) m);
			return sha.digest();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static int write(String dest, byte[] data) {
		try (FileOutputStream out = new FileOutputStream(dest)) {
			out.write(data);
			return 0;
		} catch (Exception e) {
			return 2;
		}
	}

	private static byte[] toHex(byte[] data) {
		final String digits = "0123456789ABCDEF";
		byte[] out = new byte[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			out[2 * i] = (byte) digits.charAt((data[i] >> 4) & 15);
			out[2 * i + 1] = (byte) digits.charAt(data[i] & 15);
		}
		return out;
	}

	private static byte[] fromHex(byte[] text) {
		if (text.length % 2 != 0)
			return null;
		byte[] out = new byte[text.length / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(text[2 * i], 16), lo = Character.digit(text[2 * i + 1], 16);
			if (hi < 0 || lo < 0)
				return null;
			out[i] = (byte) (hi * 16 + lo);
		}
		return out;
	}
}
