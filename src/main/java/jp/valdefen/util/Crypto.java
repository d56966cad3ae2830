package jp.valdefen.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes and encryption for the values the app hands to the service.
 */
public final class Crypto {

	/** Seed of the guest check-in and token hashes. */
	private static final String GUEST_SEED = "YOUR_GUEST_SEED";

	/** Key text of {@link #encrypt(String)}; the AES key is its MD5 digest. */
	private static final String CRYPTO_KEY = "YOUR_CRYPTO_KEY";

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private static final int IV_LENGTH = 16;

	private static final SecureRandom RANDOM = new SecureRandom();

	private Crypto() {
	}

	/** @return the seed shared with the service for guest hashes */
	public static String getGuestSeed() {
		return GUEST_SEED;
	}

	/**
	 * @return the MD5 digest of the UTF-8 bytes of text, as lowercase hex
	 */
	public static String encryptMD5(final String text) {
		final byte[] digest = md5(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
		final StringBuilder sb = new StringBuilder(digest.length * 2);
		for (final byte b : digest) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	/**
	 * Encrypts text with AES-128/CBC/PKCS5Padding under the MD5 digest of the crypto key.
	 *
	 * @return URL-safe Base64 (no wrap) of a random 16-byte IV followed by the cipher text of the
	 *         UTF-8 bytes of text
	 */
	public static String encrypt(final String text) {
		try {
			final byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5(CRYPTO_KEY.getBytes(StandardCharsets.UTF_8)), "AES"),
					new IvParameterSpec(iv));
			final byte[] body = cipher.doFinal(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
			final byte[] out = new byte[IV_LENGTH + body.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(body, 0, out, IV_LENGTH, body.length);
			return Base64.encodeToString(out, Base64.URL_SAFE | Base64.NO_WRAP);
		} catch (final GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] md5(final byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
