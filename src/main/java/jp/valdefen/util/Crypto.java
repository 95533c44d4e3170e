/*
 * Static helpers for hashing and encryption: a lowercase hex MD5 digest, AES encryption returned
 * as Base64, and getters for two seed strings that callers join into hashes.
 */
package jp.valdefen.util;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 暗号化とハッシュ。鍵とシードはプレースホルダ。
 */
public class Crypto {

	/** AES の鍵（16バイト、プレースホルダ） */
	private static final String AES_KEY = "AES_KEY_PLACEHLD";

	private static final String GUEST_SEED = "GUEST_SEED_PLACEHOLDER";

	private static final String GAME_SEED = "GAME_SEED_PLACEHOLDER";

	/** MD5 の16進文字列（小文字） */
	public static String encryptMD5(String text) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] digest = md.digest(text.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// Masking with 0xff stops negative bytes from sign-extending, so each byte gives
			// exactly two hex digits and a 16-byte digest gives 32 characters.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/** AES で暗号化し Base64 にする */
	public static String encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes("UTF-8"), "AES"));
		// NO_WRAP keeps the Base64 result on a single line.
		return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	public static String getGuestSeed() {
		return GUEST_SEED;
	}

	public static String getGameSeed() {
		return GAME_SEED;
	}
}
