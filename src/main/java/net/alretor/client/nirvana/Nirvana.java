/*
 * Runs the launcher: main reads the server version and the saved client path off the event thread,
 * then builds the window and sets the status line from those values. The install button opens a
 * single shared NirvanaInstallFrame. downloadFullClientWithProgress runs on a worker thread: it
 * streams the archive to disk, unpacks it, saves the path, refreshes the static version and size
 * fields, and passes every UI change to the event thread. The public statics are the state shared
 * by the launcher, the install window and the worker.
 */
package net.alretor.client.nirvana;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.alretor.client.tools.Utils;
import net.alretor.client.tools.v;

/**
 * 启动器主窗口：显示版本状态，并打开安装窗口。
 */
public class Nirvana extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * Set on the event thread in main; updateUIByVScompare and the download's last step
	 * dereference it, so they must run after that.
	 */
	public static Nirvana launcher;
	public static NirvanaInstallFrame installFrame;
	public static String confGamePath;
	public static String localVS;
	public static String serverVS;
	public static long localPatchD2MPQSize;
	public static long localD2fandllSize;

	JLabel statusLabel;

	public Nirvana() {
		super("涅槃秘境");
		setSize(480, 280);
		Utils.applyAppIcon(this);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setLocationRelativeTo(null);
		setResizable(false);
		getContentPane().setBackground(new Color(21, 23, 30));

		JPanel panel = new JPanel(new GridLayout(3, 1, 0, 15));
		panel.setOpaque(false);
		panel.setBorder(BorderFactory.createEmptyBorder(30, 40, 30, 40));

		JLabel titleLabel = new JLabel("《涅槃秘境》", SwingConstants.CENTER);
		titleLabel.setForeground(Color.WHITE);
		titleLabel.setFont(Utils.getFont(22));
		panel.add(titleLabel);

		statusLabel = new JLabel("", SwingConstants.CENTER);
		statusLabel.setForeground(new Color(200, 200, 200));
		statusLabel.setFont(Utils.getFont(14));
		panel.add(statusLabel);

		JButton installButton = new JButton("安装 / 设置客户端");
		installButton.setFont(Utils.getFont(15));
		installButton.setBackground(new Color(0, 116, 219));
		installButton.setForeground(Color.WHITE);
		installButton.setBorderPainted(false);
		installButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		installButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// One install window at a time: while it is open the button brings it to the front.
				if (installFrame == null) {
					installFrame = new NirvanaInstallFrame(Nirvana.this);
				}
				installFrame.setVisible(true);
				installFrame.toFront();
			}
		});
		panel.add(installButton);

		getContentPane().add(panel);
	}

	/** 按本地版本与最新版本设置启动器的状态行。须在事件线程调用。 */
	public static void updateUIByVScompare(String localVS, String serverVS) {
		String status;
		if (localVS == null || localVS.isEmpty()) {
			status = "未安装客户端";
		} else if (serverVS == null) {
			status = "本地版本 " + localVS + "，最新版本未知";
		} else if (localVS.equals(serverVS)) {
			status = "已是最新版本 " + localVS;
		} else {
			status = "有新版本 " + serverVS + "（本地版本 " + localVS + "）";
		}
		launcher.statusLabel.setText(status);
	}

	/**
	 * 下载完整客户端压缩包并解压到 gameDir，然后保存路径并刷新版本。在工作线程中运行；失败时抛出，
	 * 无论成败都关闭进度框并重新显示启动器。
	 */
	public void downloadFullClientWithProgress(String installDir, String gameDir) throws Exception {
		// invokeAndWait makes sure the dialog exists before any progress Runnable or the finally
		// block touches it; the array lets the anonymous classes share it.
		final JDialog[] progressDialog = new JDialog[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				progressDialog[0] = Utils.getProgressDialog();
				progressDialog[0].setTitle("正在下载客户端...");
			}
		});
		File archive = new File(installDir, "NirvanaOnline.zip");
		try {
			archive.getParentFile().mkdirs();
			URLConnection conn = new URL(v.updateUrl + "NirvanaOnline.zip").openConnection();
			long total = conn.getContentLengthLong();
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(archive)) {
				byte[] buf = new byte[8192];
				long done = 0;
				int shown = -1;
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					done += n;
					// Without a Content-Length the title keeps its first text.
					final int percent = total > 0 ? (int) (done * 100 / total) : shown;
					if (percent != shown) {
						shown = percent;
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								progressDialog[0].setTitle("正在下载客户端 " + percent + "%");
							}
						});
					}
				}
			}
			File dir = new File(gameDir);
			try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
				ZipEntry entry;
				while ((entry = zip.getNextEntry()) != null) {
					// Files.copy reads only to the end of the current entry, so the loop can go on
					// to the next one.
					File target = new File(dir, entry.getName());
					if (entry.isDirectory()) {
						target.mkdirs();
					} else {
						target.getParentFile().mkdirs();
						Files.copy(zip, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
			// Reached only after every entry is unpacked, so a failed download or extraction
			// leaves the saved path and versions as they were.
			confGamePath = gameDir;
			Utils.updateConfFile(v.confFilePath, gameDir, "nirvana");
			localVS = Utils.getLocalvsinfo(gameDir);
			localPatchD2MPQSize = Utils.getLocalFileSize(gameDir, "Patch_D2.mpq");
			localD2fandllSize = Utils.getLocalFileSize(gameDir, "D2Fans.dll");
			// Queued before the finally block's Runnable, so the status line is updated before the
			// launcher is shown again.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updateUIByVScompare(localVS, serverVS);
				}
			});
		} finally {
			archive.delete();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					progressDialog[0].dispose();
					launcher.setVisible(true);
				}
			});
		}
	}

	/** 读取更新服务器上的最新版本，无法连接时返回 null。 */
	private static String readServerVersion() {
		// The \A delimiter makes the whole body one token; an empty body throws
		// NoSuchElementException, which becomes null just like a connection failure.
		try (Scanner in = new Scanner(new URL(v.updateUrl + "vs").openStream(), "UTF-8")) {
			return in.useDelimiter("\\A").next().trim();
		} catch (Exception e) {
			return null;
		}
	}

	public static void main(String[] args) {
		// Read before the UI is built, so the network call never blocks the event thread.
		serverVS = readServerVersion();
		confGamePath = Utils.getLastSetPath("nirvana");
		if (confGamePath != null) {
			localVS = Utils.getLocalvsinfo(confGamePath);
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				launcher = new Nirvana();
				launcher.setVisible(true);
				updateUIByVScompare(localVS, serverVS);
			}
		});
	}
}
