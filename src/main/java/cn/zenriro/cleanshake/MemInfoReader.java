/*
 * Scans /proc/meminfo on each readMemInfo call and keeps the MemFree and Cached values, converted
 * to bytes, for the two getters; until a read succeeds they return 0.
 */
package cn.zenriro.cleanshake;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

//读取/proc/meminfo中的空闲与缓存内存
public class MemInfoReader {
	private long mFreeSize;
	private long mCachedSize;

	public void readMemInfo() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith("MemFree:"))
						mFreeSize = extractBytes(line);
					else if (line.startsWith("Cached:"))
						mCachedSize = extractBytes(line);
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// "MemFree:   123456 kB" 转为字节数
	private static long extractBytes(String line) {
		// Drops every non-digit, so "Cached:   2048 kB" gives 2048 * 1024 = 2097152 bytes.
		return Long.parseLong(line.replaceAll("\\D", "")) * 1024;
	}

	public long getFreeSize() {
		return mFreeSize;
	}

	public long getCachedSize() {
		return mCachedSize;
	}
}
