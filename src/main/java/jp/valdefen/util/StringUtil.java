/*
 * String helpers that return a fallback instead of throwing: escaping text for a double-quoted
 * JavaScript literal, MD5 of colon-joined values through Crypto, and reading a URL query
 * parameter.
 */
package jp.valdefen.util;

import android.net.Uri;

/**
 * 文字列のユーティリティ
 */
public class StringUtil {

	/**
	 * JavaScript のダブルクォート文字列に埋め込めるようにエスケープする
	 */
	public static String translateEscapedString(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\'': sb.append("\\'"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				// U+2028 and U+2029 end a line in JavaScript source, so they are escaped like
				// newlines.
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * シードと値をコロンで連結した文字列の MD5 を返す（"seed:v1:v2"）
	 */
	public static String generateHashByJoiningColon(String seed, String[] values) {
		// Example: seed s with values a and b hashes the string s:a:b. An empty array hashes only
		// the seed, and any failure gives an empty string.
		StringBuilder sb = new StringBuilder(seed);
		for (String value : values) {
			sb.append(':').append(value);
		}
		try {
			return Crypto.encryptMD5(sb.toString());
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * URL のクエリパラメータの値。無い場合は null
	 */
	public static String getQueryParameter(String url, String name) {
		if (url == null) {
			return null;
		}
		try {
			return Uri.parse(url).getQueryParameter(name);
		} catch (UnsupportedOperationException e) {
			return null;
		}
	}
}
