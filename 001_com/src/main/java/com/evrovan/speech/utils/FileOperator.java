/*
 * Deletes files and directory trees and prepares directories through static helpers.
 * createDirectory calls deleteFilesMatching, which calls deleteRecursively on each matching
 * subdirectory, so trees are emptied from the deepest level up before each directory is itself
 * deleted.
 */
package com.evrovan.speech.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

/**
 * 一般文件处理使用
 *
 */
public class FileOperator {
	
	/**
	 * 递归删除指定文件目录
	 * @param dir
	 * @return
	 */
	public static final boolean deleteRecursively(File dir) {
		boolean res = false;
		if (dir != null && dir.isDirectory()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File f:files) {
					if (f.isDirectory()) {
						deleteRecursively(f);
					} else {
						f.delete();
					}
				}
			}
			dir.delete();
			// The result only says that dir was a directory; the boolean results of the individual
			// delete calls are not checked.
			res = true;
		}
		return res;
	}
	
	/**
	 * 删除指定路径下的特定文件
	 * @param dir 路径
	 * @param filter 过滤器，只删除通过过滤器的文件
	 * @return
	 */
	public static final boolean deleteFilesMatching(File dir, FileFilter filter) {
		boolean res = false;
		if (dir != null && dir.isDirectory()) {
			// A null filter makes listFiles return every entry, which is how createDirectory
			// empties a folder while keeping the folder itself.
			File[] files = dir.listFiles(filter);
			if (files == null) {
				return false;
			}
			for (File f:files) {
				if (f.isDirectory()) {
					deleteRecursively(f);
				} else {
					f.delete();
				}
			}
			res = true;
		}
		return res;
	}
	
	/**
	 * 使用完整的文件路径删除文件
	 * @param path 文件完整路径
	 * @return
	 */
	public static final boolean deleteFile(String path) {
		// A null path, or one naming nothing on disk, counts as already deleted and yields true; a
		// directory yields false and is left untouched.
		if (path == null) {
			return true;
		}
		File file = new File(path);
		if (file != null && file.isDirectory()) {
			return false;
		} else if (file != null && file.isFile()) {
			return file.delete();
		} else {
			return true;
		}
	}	
	
	/**
	 * 确保目录存在，必要时清空目录内容或设为全局可写
	 * @param path
	 * @param world_writeable
	 * @param reset
	 */
	public static final void createDirectory(String path, boolean world_writeable, boolean reset) {
		if (path == null) {
			return;
		}
		File folder;
		boolean res = false;
		try {
			folder = new File(path);			
			if (!folder.isDirectory()) {
				folder.delete();
				res = folder.mkdirs();
			} else if (reset) {
				deleteFilesMatching(folder, null);
			}
			// chmod runs only when mkdirs has just created the folder, so an existing directory
			// keeps its mode.
			if (res && world_writeable) {
				Runtime.getRuntime().exec(new String[] { "chmod", "777", path });
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
