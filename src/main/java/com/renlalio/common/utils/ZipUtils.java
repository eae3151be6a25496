package com.renlalio.common.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * 类功能描述：
 * 1.压缩utils
 * 2.解压utils
 */
public class ZipUtils {
	
	/**
	 * Copy buffer for each archived file and for the buffered archive output: 1024 * 1024 =
	 * 1,048,576 bytes.
	 */
	private static final int BUFFER_SIZE = 1024 * 1024;
	
	/**
	 * Zip文件/文件夹.
	 * @param srcPath 源文件路径.
	 * @param destPath 目标压缩文件路径.
	 * @param rootDirName 压缩前zip是否需要一个名称为: rootDirName 的根目录
	 * @return 压缩后文件的绝对路径
	 */
	public static String zipFile(File srcPath, String destPath, 
			String rootDirName) throws IOException  {
		return zipFileWithFilter(srcPath, destPath, rootDirName, null);
	}
	
	/**
	 * Zip File, 可以过滤不想压缩的文件/文件夹
	 * @param srcPath 源文件路径.
	 * @param rootDirName 压缩前zip是否需要一个名称为: rootDirName 的根目录
	 * @param destPath 目标压缩文件路径.
	 * @param filter 判断接口
	 * @return 压缩后文件的绝对路径
	 */
	public static String zipFileWithFilter(File srcPath, String destPath,
			String rootDirName, EntryFilter filter) throws IOException {
		File destFile = new File(destPath);
		// Missing parent folders are created first so the FileOutputStream can open the target; a
		// bare file name has no parent and is written to the working directory.
		if (destFile.getParentFile() != null && ! destFile.getParentFile().exists()) {
			destFile.getParentFile().mkdirs();
		}

		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(destPath));
		addToZipWithFilter(srcPath, zos, rootDirName, filter);    // 将整个文件夹放入指定根目录中
		// Closing writes the zip central directory, so the returned path names a readable archive
		// only after this call.
		zos.close();
		return destFile.getAbsolutePath();
	}
	
	/**
	 * Add input File to output ZipOutputStream specifies root directory.
	 * @param input 源文件夹.
	 * @param zos 压缩后的zip输出流.
	 * @param rootDirName 压缩前zip是否需要一个名称为: rootDirName 的根目录
	 */
	public static void addToZip(File input, ZipOutputStream zos, String rootDirName) 
			throws IOException {
		addToZipWithFilter(input, zos, rootDirName, null);
	}
	
	
	/**
	 * Add input File to output ZipOutputStream, 可以过滤不想压缩的文件/文件夹
	 * @param input 源文件夹.
	 * @param zos 压缩后的zip输出流.
	 * @param rootDirName 压缩前zip是否需要一个名称为: rootDirName 的根目录
	 * @param filter 判断接口，用来判断input(文件/文件夹)是否需要放入到zip中
	 */
	public static void addToZipWithFilter(File input, ZipOutputStream zos, 
			String rootDirName, EntryFilter filter) throws IOException {
		// Null or whitespace-only roots become the empty string, so a blank name never turns into
		// a directory level.
		if (rootDirName == null || "".equals(rootDirName.trim())) {
			rootDirName = "";
		}
		
		if (! FileUtils.isDirectoryPath(rootDirName)) {
			rootDirName += "/";
		}
		
		// The entry name always includes the input's own name; with root "backup" and input
		// "a.txt" it is "backup/a.txt", since zip entry names always use "/".
		String entryName = rootDirName + input.getName();
		
		if (input.isDirectory()) {			// 如果是文件夹
			File[] children = input.listFiles();
			if (children.length > 0) {	
				// 递归添加子文件/文件夹
				for (File child: children) {
					// Each child gets this directory's entry name as its root, so nesting builds
					// up, for example root/dir/sub/file.
					addToZipWithFilter(child, zos, entryName, filter);
				}
			} else {					// 如果是空文件夹
				// 若是空文件夹，则直接放入一个以/结尾的名称，用于不丢失空文件夹
				if (! "".equals(rootDirName)) {
					zos.putNextEntry(new ZipEntry(entryName + "/"));
					zos.closeEntry();
				} 
			}
		} else {
			// filter.accept()返回true时，当前文件不加入zip
			if (filter != null && filter.accept(entryName)) {
				return;
			}
			
			zos.putNextEntry(new ZipEntry(entryName));
			StreamUtils.copyStream(new FileInputStream(input), zos, BUFFER_SIZE, true, false);
			zos.flush();
			zos.closeEntry();
		}
	}
	
	/**
	 * Zip File to ZipArchiveOutputStream
	 * @param srcPath 源文件路径.
	 * @param destPath 目标压缩文件路径.
	 * @param rootDirName 压缩前zip是否需要一个名称为: rootDirName 的根目录
	 * @param encoding 压缩包中文件名的编码
	 * @return 压缩后文件的绝对路径
	 */
	public static String zipArchiveFile(File srcPath, 
			String destPath, String rootDirName, String encoding) 
			throws IOException {
		return zipArchiveFileWithFilter(srcPath, destPath, rootDirName, encoding, null);
	}
	
	/**
	 * Zip to ZipArchiveOutputStream, 可以过滤不想压缩的文件/文件夹
	 * @param input 源文件路径.
	 * @param destPath 目标压缩文件路径.
	 * @param rootDirName 压缩前zip是否需要一个名称为: rootDirName 的根目录
	 * @param encoding 压缩包中文件名的编码
	 * @param filter 判断接口
	 * @return 压缩后文件的绝对路径
	 */
	public static String zipArchiveFileWithFilter ( File input, String destPath, 
			String rootDirName, String encoding, EntryFilter filter) 
			throws IOException {
		File destFile = new File(destPath);
		if (destFile.getParentFile() != null && ! destFile.getParentFile().exists()) {
			destFile.getParentFile().mkdirs();
		}
		
        ZipArchiveOutputStream aos = new ZipArchiveOutputStream( 
        		new File(destPath));
        
        addToArchiveWithFilter(input, aos, rootDirName, encoding, filter);
        aos.close();
        
        return destFile.getAbsolutePath();
	}
	
	/**
	 * Add input File to output ZipArchiveOutputStream specifies root directory.
	 * @param input 源文件夹.
	 * @param aos 压缩后的zip输出流.
	 * @param rootDirName 压缩前zip是否需要一个名称为: rootDirName 的根目录
	 * @param encoding 压缩包中文件名的编码
	 */
	public static void addToArchive(File input, ZipArchiveOutputStream aos, String rootDirName, 
			String encoding) throws IOException {
		addToArchiveWithFilter(input, aos, rootDirName, encoding, null);
	}
	
	
	/**
	 * Add input File to output ZipArchiveOutputStream, 可以过滤不想压缩的文件/文件夹
	 * @param input 源文件夹.
	 * @param aos 压缩后的zip输出流.
	 * @param rootDirName 压缩前zip是否需要一个名称为: rootDirName 的根目录
	 * @param encoding 压缩包中文件名的编码
	 * @param filter 判断接口，用来判断input(文件/文件夹)是否需要放入到zip中
	 */
	public static void addToArchiveWithFilter(File input, ZipArchiveOutputStream aos, String rootDirName, 
			String encoding, EntryFilter filter) throws IOException {
		// The name encoding is set again on every recursive call, always to the same value, before
		// any entry is added.
		aos.setEncoding(encoding);
		if (rootDirName == null || "".equals(rootDirName.trim())) {
			rootDirName = "";
		}
		
		if (! FileUtils.isDirectoryPath(rootDirName)) {
			rootDirName += "/";
		}
		
		String entryName = rootDirName + input.getName();
		
		if (input.isDirectory()) {			// 如果是文件夹
			File[] children = input.listFiles();
			if (children.length > 0) {	
				// 递归添加子文件/文件夹
				for (File child: children) {
					addToArchiveWithFilter(child, aos, entryName, encoding, filter);
				}
			} else {					// 如果是空文件夹
				// 若是空文件夹，则直接放入一个以/结尾的名称，用于不丢失空文件夹
				if (! "".equals(rootDirName)) {
					// A trailing separator marks the entry as a directory, so empty folders
					// survive extraction.
					aos.putArchiveEntry(new ZipArchiveEntry(entryName + "/"));
					aos.closeArchiveEntry();
				} 
			}
		} else {
			// filter.accept()返回true时，当前文件不加入zip
			if (filter != null && filter.accept(entryName)) {
				return;
			}
			
			aos.putArchiveEntry(new ZipArchiveEntry(entryName));
			StreamUtils.copyStream(new FileInputStream(input), aos, BUFFER_SIZE, true, false);
			aos.flush();
			aos.closeArchiveEntry();
		}
	}
	
	/**
	 * 将需要压缩的文件目录，统一放入到一个新建的ZipOutputStream
	 * @param files 需要压缩的文件/文件夹
	 * @param destFile 目标压缩文件
	 * @return 压缩后文件的绝对路径
	 * @throws IOException
	 */
	public static String zipFiles(Collection<File> files, File destFile) 
			throws IOException {
		return zipFilesWithFilter(files, destFile, null);
	}
	
	/**
	 * 将需要压缩的文件目录，统一放入到一个新建的ZipOutputStream,
	 * 还可以设置一个过滤器，用于判断哪些文件不需要放入
	 * @param files 需要压缩的文件/文件夹
	 * @param destFile 目标压缩文件
	 * @param filter 判断接口
	 * @return 压缩后文件的绝对路径
	 * @throws IOException
	 */
	public static String zipFilesWithFilter(Collection<File> files, File destFile, 
			EntryFilter filter) throws IOException {
		if (destFile.getParentFile() != null && ! destFile.getParentFile().exists()) {
			destFile.getParentFile().mkdirs();
		}
		ZipOutputStream zos = new ZipOutputStream(
				new BufferedOutputStream(new FileOutputStream(destFile), BUFFER_SIZE));
		for (File file: files) {
			// Every item sits at the top level with no root, so two items with the same name give
			// duplicate entry names, which ZipOutputStream rejects with a ZipException.
			addToZipWithFilter(file, zos, "", filter);
		}
		zos.close();
		
		return destFile.getAbsolutePath();
	}
	
	/**
	 * 压缩多个文件，并设置备注
	 * @param files 需要压缩的文件/文件夹
	 * @param destFile 目标压缩文件
	 * @param comment 备注
	 * @return 压缩后文件的绝对路径
	 * @throws IOException
	 */
	public static String zipFilesWithComment(Collection<File> files, File destFile, 
			String comment) throws IOException {
		return zipFilesWithCommentAndFilter(files, destFile, comment, null);
	}
	
	/**
	 * 将多个文件压缩成一个zip, 并设置备注
	 * @param files 需要压缩的文件/文件夹
	 * @param destFile 目标压缩文件
	 * @param comment 备注
	 * @param filter 判断接口
	 * @return 压缩后文件的绝对路径
	 * @throws IOException
	 */
	public static String zipFilesWithCommentAndFilter(Collection<File> files, File destFile, 
			String comment, EntryFilter filter) throws IOException {
		if (destFile.getParentFile() != null && ! destFile.getParentFile().exists()) {
			destFile.getParentFile().mkdirs();
		}
		ZipOutputStream zos = new ZipOutputStream(
				new BufferedOutputStream(new FileOutputStream(destFile), BUFFER_SIZE));
		for (File file: files) {
			addToZipWithFilter(file, zos, "", filter);
		}
		
		// The archive comment is stored with the central directory, so it must be set before
		// close.
		zos.setComment(comment);
		zos.close();
		
		return destFile.getAbsolutePath();
	}
	
	/**
	 * Unzip to outputStream
	 * @param destPath 压缩文件路径
	 * @param toDir outputStream保存的文件夹, 如果为null, 则使用压缩文件所在目录，并以压缩文件名为文件夹名
	 * @return 解压后文件夹的绝对路径
	 * @throws IOException 
	 */
	public static String unzip(String destPath, String toDir) throws IOException {
		String path, name;
		// A null toDir means a folder beside the archive, named by
		// FileUtils.getFileBaseName(destPath, false).
		if (toDir == null) {
			name = FileUtils.getFileBaseName(destPath, false);
			
			toDir = new File(destPath).getAbsoluteFile().getParent() + File.separator + name;
			
		} else if ("".equals(toDir.trim())) {		// 如果toDir为空串, 则保存到压缩文件所在目录
			toDir = new File(destPath).getAbsoluteFile().getParent();
		}
		
		if (! FileUtils.isDirectoryPath(toDir)) {
			toDir += File.separator;
		}
		
		ZipFile zf = new ZipFile(destPath);
		for (Enumeration<?> entries = zf.entries(); entries.hasMoreElements(); ) {
			ZipEntry entry = ((ZipEntry) entries.nextElement());
			name = entry.getName();
			path = toDir + name;
			// Each entry name is checked before anything is created for it; an entry that resolves
			// outside toDir stops the whole extraction with an IOException, and earlier entries
			// stay on disk.
			checkEntryPath(toDir, name);
			if (entry.isDirectory()) {
				File directory = new File(path);
				if (! directory.exists()) {
					directory.mkdirs();
				}
			} else {
				String fileDir = toDir + name;
				
				File file = new File(fileDir);
				// An existing file is overwritten, because FileOutputStream truncates it.
				if (! file.exists()) {
					FileUtils.createFile(file.getAbsolutePath());
				}
				
				BufferedOutputStream ost = new BufferedOutputStream(new FileOutputStream(fileDir));
				InputStream bin = new BufferedInputStream(zf.getInputStream(entry));
				
				StreamUtils.copyStream(bin, ost, 1024, false, true);
			}
		}
		zf.close();
		
		return new File(toDir).getAbsolutePath();
	}
	
	/**
	 * Unzip to outputStream, 可以设置编码encoding
	 * @param destPath 压缩文件路径
	 * @param toDir outputStream保存的文件夹, 如果为null, 则以压缩文件名为文件夹名
	 * @param encoding 压缩包中文件名的编码
	 * @return 解压后文件夹的绝对路径
	 * @throws IOException 
	 */
	public static String unzipWithEncoding(String destPath, String toDir, String encoding) 
			throws IOException {
		
		if (toDir == null) {
			// Unlike unzip, a null toDir here gives a folder relative to the working directory,
			// not one beside the archive.
			toDir = FileUtils.getFileBaseName(destPath, false);
		} else if ("".equals(toDir.trim())) {		// 如果toDir为空串, 则保存到当前目录
			toDir = "";
		}
		
		return unzipStream(new FileInputStream(destPath), toDir, encoding);
	}
	
	/**
	 * Unzip to outputStream
	 * @param destFis zip文件流
	 * @param toDir outputStream保存的文件夹
	 * @param encoding 压缩包中文件名的编码
	 * @return 解压后文件夹的绝对路径
	 * @throws IOException 
	 */
	public static String unzipStream(InputStream destFis, String toDir, String encoding) 
			throws IOException {
		String path, entryName;
		
		// An empty toDir means the working directory; checkEntryPath treats it as ".".
		if (toDir == null || "".equals(toDir.trim())) {		// 如果toDir为null或空串, 则保存到当前目录
			toDir = "";
		}
		
		if (! FileUtils.isDirectoryPath(toDir)) {
			toDir += File.separator;
		}
		
		ZipArchiveInputStream ais = null;
		try {
			// With the third argument false, Unicode extra fields are ignored, so names are always
			// decoded with the given encoding.
			ais = new ZipArchiveInputStream(destFis, encoding, false);
			for (ArchiveEntry entry = null; (entry = ais.getNextEntry()) != null;) {
				entryName = entry.getName();
				path = toDir + entryName;
				checkEntryPath(toDir, entryName);
				if (entry.isDirectory()) {
					File directory = new File(path);
					if (! directory.exists()) {
						directory.mkdirs();
					}
				} else {
					String fileDir = toDir + entryName;
					
					File file = new File(fileDir);
					if (! file.exists()) {
						FileUtils.createFile(file.getAbsolutePath());
					}
					
					FileOutputStream fos = new FileOutputStream(file);
					// The archive stream only returns the current entry's data until the next
					// getNextEntry call, so this copies exactly one file.
					StreamUtils.copyStream(ais, fos, BUFFER_SIZE, false, true);
				}
			}
		} finally {
			// Closing the archive stream also closes destFis, so callers must not reuse it.
			StreamUtils.closeAll(new Closeable[] {ais});
		}
		
		return new File(toDir).getAbsolutePath();
	}
	
	/**
	 * Canonical paths resolve ".." and symlinks, and Path.startsWith compares whole name parts:
	 * with toDir "/out/", "../etc/x" gives /etc/x and is rejected, and so would /out2/x.
	 */
	private static void checkEntryPath(String toDir, String entryName) throws IOException {
		File base = new File(toDir.length() == 0 ? "." : toDir).getCanonicalFile();
		File target = new File(toDir + entryName).getCanonicalFile();
		if (! target.toPath().startsWith(base.toPath())) {
			throw new IOException("Entry is outside of the target dir: " + entryName);
		}
	}
	
	/**
	 * Despite the name, accept returning true leaves the file out.
	 */
	public interface EntryFilter {
		
		/**
		 * 判断pathName是否需要加入到压缩包中
		 * @param pathName 文件在压缩包中的路径
		 * @return 返回true时该文件不放入压缩包
		 */
		boolean accept(String pathName);
	}
	
	public static void main(String[] args) throws IOException {
		// Packs the folder "解压测试" from the working directory with GBK-encoded entry names and no
		// root folder.
		String fileDir = ZipUtils.zipArchiveFile(new File("解压测试"), "解压测试.zip", "", "GBK");
		System.out.println(fileDir);
	}
}
