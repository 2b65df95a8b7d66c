/*
 * Copies a stream into the file at path, creating missing parent folders and replacing an existing
 * file. path needs a parent folder, because getParentFile is null otherwise.
 */
package com.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * 文件工具
 */
public class FileUtil {

	/**
	 * 将流写入文件，目录不存在时创建
	 */
	public static void copyFile(InputStream inputStream, String path) throws IOException {
		File file = new File(path);
		file.getParentFile().mkdirs();
		Files.copy(inputStream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * 下载文件
	 */
	public static void downloadFile(InputStream inputStream, String path) throws IOException {
		copyFile(inputStream, path);
	}
}
