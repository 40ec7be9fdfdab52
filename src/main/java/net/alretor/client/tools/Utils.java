/*
 * Shared launcher helpers: the window icon and font, a properties-file config read fresh from disk
 * on every access, client version and file-size probes, and the progress dialog used while
 * downloading.
 */
package net.alretor.client.tools;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JProgressBar;

public class Utils {

	public static void applyAppIcon(JFrame frame) {
		try {
			frame.setIconImage(ImageIO.read(Utils.class.getResource("/icon.png")));
		} catch (IOException e) {
			Logger.info("[Utils] 图标加载失败: " + e.getMessage());
		}
	}

	/** Dialog 逻辑字体在装有中文字体时能显示中文。 */
	public static Font getFont(int size) {
		return new Font(Font.DIALOG, Font.PLAIN, size);
	}

	/** 返回配置文件中 key 对应的值，没有则返回 null。 */
	public static String getLastSetPath(String key) {
		// Reads the whole file on every call, so a value written by updateConfFile is seen at
		// once; Nirvana and ClientDownloadLimit both read through here.
		return loadConf(v.confFilePath).getProperty(key);
	}

	/** 把 key=value 写入配置文件，保留其他键，必要时创建目录。 */
	public static void updateConfFile(String confFile, String value, String key) {
		// Read-modify-write of the whole file: other keys survive because they are loaded first,
		// and a failed write is only logged.
		Properties props = loadConf(confFile);
		props.setProperty(key, value);
		File file = new File(confFile);
		// The absolute form has a parent even when the path is a bare file name.
		File dir = file.getAbsoluteFile().getParentFile();
		dir.mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
		} catch (IOException e) {
			Logger.info("[Utils] 配置保存失败: " + e.getMessage());
		}
	}

	private static Properties loadConf(String confFile) {
		Properties props = new Properties();
		File file = new File(confFile);
		// A missing file or a failed read leaves the properties empty, so every key reads as null.
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException e) {
				Logger.info("[Utils] 配置读取失败: " + e.getMessage());
			}
		}
		return props;
	}

	/** 客户端的版本：其 vs 文件去掉首尾空白的文本，没有则返回 null。 */
	public static String getLocalvsinfo(String clientPath) {
		File vsFile = new File(clientPath, "vs");
		if (!vsFile.isFile()) {
			return null;
		}
		try {
			// trim drops a trailing newline, so a file holding "1.5\n" gives "1.5".
			return new String(Files.readAllBytes(vsFile.toPath()), StandardCharsets.UTF_8).trim();
		} catch (IOException e) {
			return null;
		}
	}

	/** 文件大小（字节），文件不存在时为 0。 */
	public static long getLocalFileSize(String clientPath, String fileName) {
		return new File(clientPath, fileName).length();
	}

	/** 居中、非模态、已显示的进度对话框；调用者设置标题并负责关闭。 */
	public static JDialog getProgressDialog() {
		JDialog dialog = new JDialog();
		dialog.setModal(false);
		JProgressBar bar = new JProgressBar();
		// An indeterminate bar: progress shows only in the dialog title, which Nirvana updates.
		bar.setIndeterminate(true);
		bar.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		dialog.getContentPane().add(bar, BorderLayout.CENTER);
		dialog.setSize(360, 90);
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
		return dialog;
	}
}
