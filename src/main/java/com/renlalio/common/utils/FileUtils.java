/*
 * Static helpers for local files and Android assets: MD5 hashing, file creation, recursive
 * deletion and clearing, listing by suffix, copying asset trees and file trees (optionally
 * re-encoding text through StreamUtils), moving, renaming and taking base names. The recursive
 * operations stop at the first child that fails and return false, leaving what was already done.
 * Most failures print a message and return false or null; copyStream is the only method that
 * declares its exceptions instead.
 */
package com.renlalio.common.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileUtils {

	/**
	 * 计算文件的 md5
	 * 
	 * @param filePath
	 *            文件路径
	 * @return md5 的十六进制字符串，失败返回 null
	 */
	public static String calculateMd5(String filePath) {
		// Reads the file in 8192-byte chunks; a missing file or an unavailable algorithm gives
		// null.
		String md5 = null;
		MessageDigest digest;
		try {
			int bufferSize = 8192;
			final byte[] readBuffer = new byte[bufferSize];
			digest = MessageDigest.getInstance("MD5");

			File file = new File(filePath);
			FileInputStream in = new FileInputStream(file);
			int n;
			while ((n = in.read(readBuffer)) != -1) {
				digest.update(readBuffer, 0, n);
			}
			in.close();

			byte[] bytes = digest.digest();
			// The signum 1 keeps the digest positive. %032x keeps the leading zeros, so the result
			// is always 32 characters.
			BigInteger bigInt = new BigInteger(1, bytes);
			md5 = String.format("%032x", bigInt);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return md5;
	}

	/**
	 * 根据完整的 路径 创建文件,如果已经存在会返回false
	 * 
	 * @param destFileName
	 */
	public static boolean createFile(String destFileName) {
		// Returns false for an existing path, a path ending in the separator such as "a/b/", a
		// parent directory that cannot be made, or a failed or throwing createNewFile.
		File file = new File(destFileName);
		if (file.exists()) {
			return false;
		}
		if (destFileName.endsWith(File.separator)) {
			return false;
		}
		// 判断目标文件所在的目录是否存在
		if (file.getParentFile() != null && !file.getParentFile().exists()) {
			// 如果目标文件所在的目录不存在，则创建父目录
			if (!file.getParentFile().mkdirs()) {
				System.out.println("创建文件所在的目录失败!");
				return false;
			}
		}
		// 创建目标文件
		try {
			if (file.createNewFile())
				return true;
			else {
				System.out.println(destFileName + "文件创建失败!");
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(destFileName + "文件创建失败!");
			return false;
		}
	}

	/**
	 * 删除指定的文件或目录（包括目录下所有的文件和文件夹），成功返回true,失败或不存在返回false
	 * 
	 * @param dir
	 */
	public static boolean deleteRecursive(String dir) {
		// A null path and an existing path that is neither a file nor a directory both fall
		// through to true.
		if (dir != null) {
			File dirFile = new File(dir);
			if (!dirFile.exists()) {
				System.out.println("删除文件失败" + dir + "不存在!");
				return false;
			} else {
				if (dirFile.isFile())
					return dirFile.delete();
				else if (dirFile.isDirectory()) {
					boolean success = true;
					File[] files = dirFile.listFiles();
					// If listing fails, the children are skipped and only the directory delete is
					// tried.
					if (files != null) {
						for (File f : files) {
							success = deleteRecursive(f.getAbsolutePath());
							if (!success) {
								return success;
							}
						}
					}
					if (dirFile.delete()) {
						return true;
					} else {
						System.out.println("删除目录" + dirFile.getName() + "失败!");
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * 删除目录下所有文件（包括文件夹)，成功或者没文件了返回true,失败返回false
	 * 
	 * @param dirPath
	 */
	public static boolean clearDirectory(String dirPath) {
		// Deletes only the contents and keeps the directory; a missing path or a plain file
		// returns true.
		boolean success = true;
		File dirFile = new File(dirPath);
		if (dirFile.exists() && dirFile.isDirectory()) {
			File[] files = dirFile.listFiles();
			if (files == null) {
				return false;
			}
			for (File f : files) {
				success = deleteRecursive(f.getAbsolutePath());
				if (!success) {
					return success;
				}
			}
		}
		return success;
	}

	/**
	 * 列出给定路径下后缀为 .txt 的文件，以不含后缀的文件名为key
	 * 
	 * @param directoryPath
	 */
	public static Map<String, File> listTxtFiles(String directoryPath) {
		// Returns null for a missing, unreadable or empty directory. Keys drop the extension, so
		// "notes.txt" maps to "notes", and a file named only ".txt" gets a null key.
		File[] files = new File(directoryPath).listFiles();
		if (files != null && files.length != 0) {
			Map<String, File> fileMap = new HashMap<String, File>();

			for (File f : files) {
				if (f.getName().endsWith(".txt")) {
					fileMap.put(getFileBaseName(f.getName(), false), f);
				}
			}
			return fileMap;
		} else {
			return null;
		}
	}

	/**
	 * 根据文件的后缀返回该目录所有的文件,包括其子目录下的文件
	 * 
	 * @param directoryPath
	 */
	public static List<File> listFilesBySuffix(String directoryPath, String... suffixs) {
		// Empty or missing directories return null, not an empty list; nested ones are skipped
		// without error.
		File[] files = new File(directoryPath).listFiles();

		if (files != null && files.length != 0) {

			List<File> fileList = new ArrayList<File>();

			for (File f : files) {
				if (f.isDirectory()) {
					List<File> childFiles = listFilesBySuffix(f.getAbsolutePath(), suffixs);
					if (childFiles != null)
						fileList.addAll(childFiles);
				} else {
					// A file is added once per matching suffix, so "a.tar.gz" with suffixes ".gz"
					// and "tar.gz" appears twice.
					for (String suffix : suffixs) {
						if (f.getName().endsWith(suffix)) {
							fileList.add(f);
						}
					}
				}
			}

			return fileList;
		} else {
			return null;
		}
	}

	/**
	 * 将 assets 目录拷贝到创建指定的目录,如果异常失败返回false
	 * 
	 * @param context
	 * @param path
	 * @param destDirpath
	 */
	public static boolean copyAssetsDir(Context context, String path, String destDirpath) {
		File dir = new File(destDirpath);
		if (!dir.exists() && !dir.mkdirs()) {
			System.out.println("创建目标文件夹失败!");
			return false;
		} else {
			try {
				// An empty listing means path is a file. It is copied to destDirpath plus the full
				// asset path, so "web/a.js" lands at destDirpath/web/a.js. An IOException here
				// returns false.
				String[] entryNames = context.getAssets().list(path);
				if (entryNames.length > 0) {
					for (String entryName : entryNames) {
						// destDirpath is passed unchanged because the file branch below appends
						// the whole asset path itself.
						boolean success = copyAssetsDir(context, path + File.separator + entryName, destDirpath);
						if (!success) {
							return success;
						}
					}
				} else { // if it's a file, it won't have any assets "inside"
							// it.
					try {
						InputStream input = context.getAssets().open(path);
						File destFile = new File(dir + File.separator + path);
						if (!destFile.getParentFile().exists()) {
							if (!destFile.getParentFile().mkdirs()) {
								System.out.println("创建目标文件夹失败!");
								return false;
							}
						}
						FileOutputStream output = new FileOutputStream(dir + File.separator + path);

						StreamUtils.copyStream(input, output);
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}
				}
			} catch (IOException e) {
				return false;
			}
			return true;
		}
	}

	/**
	 * 拷贝 Asset 中的文件或目录到指定的根目录下
	 * 
	 * @param context
	 * @param path
	 *            当前拷贝的 asset 路径
	 * @param outputDirPath
	 *            文件拷贝到的根目录
	 * @param basePath
	 *            拷贝起始的 asset 路径
	 * @param outPath
	 *            文件拷贝到目标根目录下的相对路径，为 null 时使用 basePath 的最后一段
	 */
	public static boolean copyAssetFile(Context context, String path, String outputDirPath, String basePath,
			String outPath) {
		// An asset directory is walked down to its files. Each file is written under outputDirPath
		// at a path formed from the last segment of basePath or outPath, plus whatever follows
		// basePath in the asset path.
		String[] entryNames = null;
		try {
			entryNames = context.getAssets().list(path);
		} catch (IOException e1) {
			// 列举失败时返回false
			return false;
		}
		if (entryNames.length > 0) {
			for (String entryName : entryNames) {
				boolean success = copyAssetFile(context, path + File.separator + entryName, outputDirPath, basePath,
						outPath);
				if (!success) {
					return success;
				}
			}
			return true;
		} else {
			InputStream assetInputStream = null;
			FileOutputStream fileOutputStream = null;
			try {
				assetInputStream = context.getAssets().open(path);

				String baseName = "";
				String[] pathArr = basePath.split("/");

				if (path.equals(basePath)) {
					// 如果path等于basepath，直接使用文件名
					baseName = pathArr[pathArr.length - 1];
					// 如果传进来的输出路径是空
					if (outPath == null) {
						outPath = baseName;
					}

				} else {
					baseName = pathArr[pathArr.length - 1];
					String lastPath = path.substring(basePath.length());
					if (outPath != null) {
						// With basePath "web", path "web/js/a.js" and outPath "site", this gives
						// "site/js/a.js"; with outPath null it is "web/js/a.js". Reassigning the
						// parameter does not change what the recursion passes on.
						outPath = outPath + lastPath;
					} else {
						outPath = baseName + lastPath;
					}
				}

				File destFile = new File(outputDirPath + File.separator + outPath);

				if (!destFile.getParentFile().exists()) {
					if (!destFile.getParentFile().mkdirs()) {
						System.out.println("创建目标文件夹失败!");
						return false;
					}
				}
				fileOutputStream = new FileOutputStream(destFile);
				byte[] buffer = new byte[1024];
				int byteCount = 0;
				// read returns -1 at the end of the asset, and a read of 0 bytes writes nothing.
				while ((byteCount = assetInputStream.read(buffer, 0, 1024)) >= 0) { // 循环从输入流读取
																					// buffer字节
					// Write the bytes read to the output stream
					fileOutputStream.write(buffer, 0, byteCount); // 将读取的输入流写入到输出流
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} finally { // 关闭输入输出流
				if (fileOutputStream != null) {
					try {
						fileOutputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (assetInputStream != null) {
					try {
						assetInputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return true;
		}
	}

	/**
	 * 根据isCopy来判断 是否向外部存储拷贝文件
	 * 
	 * @param sourcePath
	 * @param dirPath
	 *            要拷贝到的目的目录
	 */
	public static boolean copyFileIf(String sourcePath, String dirPath, boolean isCopy) {
		// A false isCopy also returns false, so the caller cannot tell it apart from a failed
		// copy.
		if (isCopy) {
			return copyFile(sourcePath, dirPath);
		} else {
			return false;
		}
	}

	/**
	 * copy 文件夹到指定的 目录下该目录下的所有文件和目录
	 * 
	 * @param sourcePath
	 * @param dirPath
	 *            要拷贝到的目的目录
	 */
	public static boolean copyFile(String sourcePath, String dirPath) {
		return copyFileTreeOptional(sourcePath, dirPath, false, null, null);
	}

	/**
	 * copy 文件夹到指定的 目录下该目录下的所有文件和目录。失败返回 false
	 * 
	 * @param sourcePath
	 *            源文件路径
	 * @param dirPath
	 *            要拷贝到的目的目录
	 * @param transcode
	 *            是否转换字符集
	 * @param srcEncoding
	 *            源字符集
	 * @param destEncoding
	 *            转换为指定的字符集
	 */
	public static boolean copyFileTreeOptional(String sourcePath, String dirPath, boolean transcode,
			String srcEncoding, String destEncoding) {
		// A directory source is rebuilt under dirPath with its own name: copying "/a/docs" into
		// "/b" writes "/b/docs/...", and a file goes to dirPath/name, overwriting any file already
		// there.
		File sourceFile = new File(sourcePath);
		if (!sourceFile.exists()) {
			System.out.println("复制文件失败，源文件" + sourceFile.getAbsolutePath() + "不存在!");
			return false;
		}
		File desDir = new File(dirPath);
		if (!desDir.exists() && !desDir.mkdirs()) {
			System.out.println("创建目标文件夹失败!");
			return false;
		} else {
			if (sourceFile.isFile()) {
				// Exceptions while copying a single file are printed, and the method returns false.
				try {
					FileInputStream in = new FileInputStream(sourceFile);
					FileOutputStream out = new FileOutputStream(desDir + File.separator + sourceFile.getName());

					if (transcode)
						StreamUtils.transcodeText(in, out, srcEncoding, destEncoding);
					else
						StreamUtils.copyStream(in, out);
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			} else {
				File[] fileList = sourceFile.listFiles();
				if (fileList == null) {
					return false;
				}
				for (File f : fileList) {
					// Each child gets dirPath plus this directory's name as its target, which
					// builds the tree one level at a time.
					boolean success = copyFileTreeOptional(f.getPath(), dirPath + File.separator + sourceFile.getName(),
							transcode, srcEncoding, destEncoding);
					if (!success) {
						return success;
					}
				}
			}
			return true;
		}
	}

	/* 复制文件到指定路径,需要捕获异常 */
	public static boolean copyStream(String src, String dest) throws FileNotFoundException, IOException {
		// Unlike copyFile, dest here is the full target file path. Exceptions from opening the
		// streams reach the caller.
		File file = new File(src);
		if (!file.exists()) {
			System.out.println("复制文件失败，源文件" + src + "不存在!");
			return false;
		}
		InputStream fis = new FileInputStream(src);
		FileOutputStream fos = new FileOutputStream(dest);
		return StreamUtils.copyStream(fis, fos);
	}

	/**
	 * dest is used as a directory: src ends up inside it. src is deleted only when copyFile
	 * succeeded.
	 */
	public static void moveFile(String src, String dest) {
		if (copyFile(src, dest))
			deleteRecursive(src);
	}

	/**
	 * Relies only on File.renameTo and keeps the file name; nothing is copied if the rename fails.
	 */
	public static boolean moveIntoDir(String src, String destDir) {
		File dirFile = new File(destDir);
		File currFile = new File(src);
		return currFile.renameTo(new File(dirFile, currFile.getName()));
	}

	public static boolean renameFile(String src, String newPath) {
		return new File(src).renameTo(new File(newPath));
	}

	/**
	 * copy 文件夹到指定的 目录下该目录下的所有文件和目录进行字符集转换
	 * 
	 * @param sourcePath
	 *            所要拷贝的文件或文件夹目录
	 * @param dirPath
	 *            要拷贝到的目的目录
	 * @param srcEncoding
	 *            源字符集
	 * @param destEncoding
	 *            转换为指定的字符集
	 */
	public static void copyFileTree(String sourcePath, String dirPath, String srcEncoding, String destEncoding) {
		copyFileTreeOptional(sourcePath, dirPath, true, srcEncoding, destEncoding);
	}

	/**
	 * 获取文件的名字，可选是否包括后缀名
	 * 
	 * @param filePath
	 *            文件的路径
	 * @param withExtension
	 *            是否包括后缀名
	 * @return 文件的名字，路径不带后缀时返回 null
	 */
	public static String getFileBaseName(String filePath, boolean withExtension) {
		// The whole path must end in a dot followed by word characters, so "/sfsf/sfsf/wefs" gives
		// null. Without the extension, "b.tar.gz" becomes "b.tar", since only the last dot counts.
		if (filePath == null || !filePath.matches(".+\\.\\w+"))
			return null;
		String fileName = new File(filePath).getName();
		if (withExtension)
			return fileName;
		else
			return fileName.substring(0, fileName.lastIndexOf("."));
	}

	public static boolean isDirectoryPath(String path) {
		// Null and empty paths count as directory paths, and both the platform separator and "/"
		// are accepted as endings.
		return path == null || "".equals(path) || path.endsWith(File.separator) || path.endsWith("/");
	}

	public static void main(String[] args) {
		// The path has no extension, so this prints null.
		System.out.println(getFileBaseName("/sfsf/sfsf/wefs", true));

	}
}
