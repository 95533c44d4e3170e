/*
 * Reads a file's last access time in whole seconds, returning 0 when the attributes cannot be
 * read.
 */
package jp.valdefen.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.TimeUnit;

/**
 * ファイルのアクセス時刻を取得する
 */
public class NativeFileAccess {

	/**
	 * @return 最終アクセス時刻（秒）。読めない場合は 0
	 */
	public static long getAccessTime(String path) {
		try {
			BasicFileAttributes attrs = Files.readAttributes(Paths.get(path), BasicFileAttributes.class);
			// The conversion truncates, so 1500 ms becomes 1 second.
			return attrs.lastAccessTime().to(TimeUnit.SECONDS);
		} catch (IOException e) {
			return 0;
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
