/*
 * Extracts each entry of the zip under descDir, creating directory entries and the parents of file
 * entries, and replacing existing files. The stream is closed even if an entry fails.
 */
package com.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 解压工具
 */
public class ZipCompressing {

	/**
	 * 解压到指定目录
	 */
	public static void unZipFiles(File zipFile, String descDir) throws IOException {
		ZipInputStream zin = new ZipInputStream(Files.newInputStream(zipFile.toPath()));
		try {
			for (ZipEntry entry; (entry = zin.getNextEntry()) != null;) {
				File file = new File(descDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					// Copying from zin stops at the end of the current entry, and getNextEntry
					// then moves to the next one.
					Files.copy(zin, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} finally {
			zin.close();
		}
	}
}
