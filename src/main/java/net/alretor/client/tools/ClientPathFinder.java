/*
 * Searches the disk for an installed client directory. It walks the user's home tree first and
 * then each filesystem root, and stops at the first directory that has the game's folder name and
 * holds both marker files.
 */
package net.alretor.client.tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 在本机查找游戏客户端目录。
 */
public class ClientPathFinder {

	/** 按游戏编号排列的客户端目录名。 */
	private static final String[] CLIENT_FOLDERS = {"NirvanaOnline"};

	/**
	 * 先查用户主目录，再查各个文件系统根目录，返回第一个以该游戏命名、且直接含有 vs 和
	 * D2Fans.dll 的目录的绝对路径；没有则返回 null。不跟随符号链接，跳过无法读取的目录。
	 */
	public static String autoSearch(int game) throws IOException {
		// Game 0 maps to NirvanaOnline, the only entry.
		final String folderName = CLIENT_FOLDERS[game];
		// A one-element array lets the anonymous visitor hand out its result; TERMINATE ends only
		// the current walk, and the loop checks this before trying the next start.
		final String[] found = new String[1];
		List<File> starts = new ArrayList<File>();
		starts.add(new File(System.getProperty("user.home")));
		starts.addAll(Arrays.asList(File.listRoots()));
		for (File start : starts) {
			Files.walkFileTree(start.toPath(), new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
					// getFileName is null for a root path, hence the null check.
					Path name = dir.getFileName();
					if (name != null && name.toString().equals(folderName)
							&& Files.exists(dir.resolve("vs")) && Files.exists(dir.resolve("D2Fans.dll"))) {
						found[0] = dir.toAbsolutePath().toString();
						return FileVisitResult.TERMINATE;
					}
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path file, IOException e) {
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(Path dir, IOException e) {
					return FileVisitResult.CONTINUE;
				}
			});
			if (found[0] != null) {
				return found[0];
			}
		}
		return null;
	}
}
