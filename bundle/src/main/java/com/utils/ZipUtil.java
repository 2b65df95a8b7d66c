/*
 * Writes a new zip at zipPath that holds codeDir recursively, with entry names starting at
 * codeDir's own folder name. It adds each extra path that is an existing regular file at the top
 * level under its bare name.
 */
package com.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 压缩工具
 */
public class ZipUtil {

	/**
	 * 压缩代码目录和文件，条目以代码目录的上级目录（src）为根
	 */
	public static void createZip(String zipPath, String codeDir, String... filePaths) throws IOException {
		File codeFile = new File(codeDir);
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath));
		try {
			// For codeDir .../src/other, the entries are other/, other/demo/, and so on down to
			// other/demo/app/Hello.java.
			addEntry(zos, codeFile, codeFile.getName());
			for (String filePath : filePaths) {
				File file = new File(filePath);
				// Missing paths and folders among filePaths are skipped without notice.
				if (file.isFile()) {
					addEntry(zos, file, file.getName());
				}
			}
		} finally {
			zos.close();
		}
	}

	private static void addEntry(ZipOutputStream zos, File file, String name) throws IOException {
		if (file.isDirectory()) {
			// Folder entries carry a trailing slash and no data, and their children follow in
			// listFiles order.
			zos.putNextEntry(new ZipEntry(name + "/"));
			zos.closeEntry();
			for (File child : file.listFiles()) {
				addEntry(zos, child, name + "/" + child.getName());
			}
		} else {
			zos.putNextEntry(new ZipEntry(name));
			Files.copy(file.toPath(), zos);
			zos.closeEntry();
		}
	}
}
