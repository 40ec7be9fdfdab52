/*
 * Drives the real launcher and install window through Swing. Each test points the config file and
 * the update server at a temporary directory and opens the launcher on the event thread. It clicks
 * buttons by their text and reads private fields by reflection, then checks the status line, the
 * saved config and the files on disk. Message dialogs are found and closed by polling from the
 * test thread.
 */
package net.alretor.client.nirvana;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.alretor.client.tools.ClientDownloadLimit;
import net.alretor.client.tools.Utils;
import net.alretor.client.tools.v;

/** Runs the launcher and its install window on a real display (Xvfb in CI). */
class NirvanaInstallFrameTest {

	@TempDir
	Path tmp;

	@BeforeEach
	void startLauncher() throws Exception {
		// The update URL becomes a file: URI into the temp dir, so downloads read from tmp/server
		// without a network; serverVS is fixed at 2.0 rather than read.
		v.confFilePath = tmp.resolve("data/launcher.properties").toString();
		v.updateUrl = tmp.toUri() + "server/";
		Nirvana.confGamePath = null;
		Nirvana.localVS = null;
		Nirvana.serverVS = "2.0";
		onEdt(() -> {
			Nirvana.launcher = new Nirvana();
			Nirvana.launcher.setVisible(true);
			return null;
		});
	}

	@AfterEach
	void closeWindows() throws Exception {
		onEdt(() -> {
			for (Window w : Window.getWindows()) w.dispose();
			return null;
		});
		// Reset so that the next test's click builds a new install window instead of reusing the
		// disposed one.
		Nirvana.installFrame = null;
	}

	/**
	 * Runs call on the event thread and waits; an exception thrown inside comes back from get
	 * wrapped in ExecutionException.
	 */
	private static <T> T onEdt(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so the field must be declared
		// directly in NirvanaInstallFrame, not in a superclass.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	private static AbstractButton button(Container root, String text) {
		for (Component c : root.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) return (AbstractButton) c;
			if (c instanceof Container) {
				AbstractButton found = button((Container) c, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static void click(Container root, String text) throws Exception {
		onEdt(() -> {
			button(root, text).doClick();
			return null;
		});
	}

	private static NirvanaInstallFrame openInstallWindow() throws Exception {
		click(Nirvana.launcher, "安装 / 设置客户端");
		return Nirvana.installFrame;
	}

	private static NirvanaInstallFrame openForInstall(File installDir) throws Exception {
		NirvanaInstallFrame frame = openInstallWindow();
		click(frame, "全新安装");
		onEdt(() -> {
			((JTextField) field(frame, "installPathField")).setText(installDir.getPath());
			return null;
		});
		return frame;
	}

	/** Waits for a message dialog, closes it and returns its message. */
	private static String closeMessageDialog() throws Exception {
		// Up to 200 checks 50 ms apart, about 10 seconds, before failing; each check runs on the
		// event thread, which keeps handling events while a modal dialog is open.
		for (int i = 0; i < 200; i++) {
			String message = onEdt(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()
							&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
						w.dispose();
						return String.valueOf(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage());
					}
				}
				return null;
			});
			if (message != null) return message;
			Thread.sleep(50);
		}
		throw new AssertionError("no message dialog");
	}

	private File client(String name, String version) throws Exception {
		File dir = tmp.resolve(name).toFile();
		dir.mkdirs();
		// The trailing newline checks that the version is trimmed; the 3-byte D2Fans.dll is what
		// localD2fandllSize is compared against.
		Files.write(new File(dir, "vs").toPath(), (version + "\n").getBytes("UTF-8"));
		Files.write(new File(dir, "D2Fans.dll").toPath(), new byte[]{1, 2, 3});
		return dir;
	}

	private static String status() throws Exception {
		return onEdt(() -> Nirvana.launcher.statusLabel.getText());
	}

	@Test
	void opensWithSavedPathLocalAndServerVersion() throws Exception {
		File client = client("NirvanaOnline", "1.5");
		// confGamePath is null here, so the window is expected to take the path from the config
		// and the local version from its vs file.
		Utils.updateConfFile(v.confFilePath, client.getPath(), "nirvana");

		NirvanaInstallFrame frame = openInstallWindow();
		assertTrue(frame.isShowing());
		assertEquals(client.getPath(), ((JTextField) field(frame, "clientPathField")).getText());
		assertEquals("1.5", ((JLabel) field(frame, "localVersionLabel")).getText());
		assertEquals("2.0", ((JLabel) field(frame, "serverVersionLabel")).getText());
		assertEquals(frame, openInstallWindow(), "one install window at a time");
	}

	@Test
	void radiosSwapPanelsAndButtonText() throws Exception {
		NirvanaInstallFrame frame = openInstallWindow();
		JPanel existing = field(frame, "existingClientPanel");
		JPanel install = field(frame, "installLocationPanel");
		assertTrue(existing.isVisible());
		assertEquals("确定", ((AbstractButton) field(frame, "startInstallButton")).getText());

		click(frame, "全新安装");
		assertTrue(install.isVisible());
		assertFalse(existing.isVisible());
		assertEquals("开始安装", ((AbstractButton) field(frame, "startInstallButton")).getText());

		click(frame, "已有客户端");
		assertTrue(existing.isVisible());
		assertEquals("确定", ((AbstractButton) field(frame, "startInstallButton")).getText());
	}

	@Test
	void confirmSavesValidExistingClientAndCloses() throws Exception {
		File client = client("NirvanaOnline", "2.0");
		// Here the path comes from Nirvana.confGamePath instead of the config file; local 2.0
		// matches the fixed server version.
		Nirvana.confGamePath = client.getPath();
		NirvanaInstallFrame frame = openInstallWindow();

		click(frame, "确定");
		assertEquals(client.getPath(), Utils.getLastSetPath("nirvana"));
		assertEquals("2.0", Nirvana.localVS);
		assertEquals(3, Nirvana.localD2fandllSize);
		assertEquals("已是最新版本 2.0", status());
		assertFalse(frame.isDisplayable());
		assertNull(Nirvana.installFrame);
	}

	@Test
	void installDownloadsAndUnpacksClientThenShowsLauncher() throws Exception {
		File server = tmp.resolve("server").toFile();
		server.mkdirs();
		// A minimal client archive: vs holds 2.0 so the status reads up to date, and the 4-byte
		// and 2-byte files give the sizes asserted below.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(server, "NirvanaOnline.zip")))) {
			zip.putNextEntry(new ZipEntry("vs"));
			zip.write("2.0".getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry("D2Fans.dll"));
			zip.write(new byte[]{1, 2, 3, 4});
			zip.putNextEntry(new ZipEntry("Patch_D2.mpq"));
			zip.write(new byte[]{5, 6});
		}
		// Yesterday's full count does not hold today.
		Utils.updateConfFile(v.confFilePath, LocalDate.now().minusDays(1) + ",3", "nirvana.downloads");
		File installDir = tmp.resolve("games").toFile();
		NirvanaInstallFrame frame = openForInstall(installDir);

		// The click disposes the install window at once and installs on another thread, so the
		// status line is polled for up to 10 seconds.
		click(frame, "开始安装");
		assertFalse(frame.isDisplayable());
		String gameDir = new File(installDir, "NirvanaOnline").getPath();
		for (int i = 0; i < 200 && !"已是最新版本 2.0".equals(status()); i++) Thread.sleep(50);
		assertEquals("已是最新版本 2.0", status());
		assertTrue(onEdt(() -> Nirvana.launcher.isVisible()));
		assertEquals(gameDir, Utils.getLastSetPath("nirvana"));
		assertEquals(gameDir, Nirvana.confGamePath);
		assertEquals(2, Nirvana.localPatchD2MPQSize);
		assertEquals(4, Nirvana.localD2fandllSize);
		// The archive goes into installDir and is removed once unpacked; yesterday's count was
		// replaced, so today's count starts at 1.
		assertFalse(new File(installDir, "NirvanaOnline.zip").exists());
		assertEquals(LocalDate.now() + ",1", Utils.getLastSetPath("nirvana.downloads"));
	}

	@Test
	void installFailureShowsReasonAndBringsLauncherBack() throws Exception {
		File installDir = tmp.resolve("games").toFile();
		// tmp/server holds no archive, so the download fails.
		click(openForInstall(installDir), "开始安装");

		assertTrue(closeMessageDialog().startsWith("安装失败："));
		assertTrue(onEdt(() -> Nirvana.launcher.isVisible()));
		assertNull(Utils.getLastSetPath("nirvana"));
		assertFalse(new File(installDir, "NirvanaOnline").exists());
	}

	@Test
	void fourthDownloadOfTheDayIsRefused() throws Exception {
		// Three allowed calls use up today's quota before the button is clicked.
		for (int i = 0; i < 3; i++) assertTrue(ClientDownloadLimit.tryAllowOrNotify(null, "nirvana"));
		File installDir = tmp.resolve("games").toFile();
		NirvanaInstallFrame frame = openForInstall(installDir);

		// invokeLater, not onEdt: the refusal shows a modal dialog, so onEdt would not return
		// until the dialog closes, and only this thread closes it.
		SwingUtilities.invokeLater(() -> button(frame, "开始安装").doClick());
		assertTrue(closeMessageDialog().contains("上限"));
		// The refused click leaves the install window open with its button enabled and writes
		// nothing, so the count stays at 3 and installDir is never created.
		assertTrue(onEdt(() -> frame.isShowing() && button(frame, "开始安装").isEnabled()));
		assertTrue(onEdt(() -> Nirvana.launcher.isVisible()));
		assertFalse(installDir.exists());
		assertEquals(LocalDate.now() + ",3", Utils.getLastSetPath("nirvana.downloads"));
	}

	@Test
	void statusLineComparesLocalAndServerVersions() throws Exception {
		assertEquals("未安装客户端", compare(null, "2.0"));
		assertEquals("本地版本 1.0，最新版本未知", compare("1.0", null));
		assertEquals("已是最新版本 2.0", compare("2.0", "2.0"));
		assertEquals("有新版本 2.0（本地版本 1.0）", compare("1.0", "2.0"));
	}

	private static String compare(String localVS, String serverVS) throws Exception {
		return onEdt(() -> {
			// Runs on the event thread, as updateUIByVScompare requires.
			Nirvana.updateUIByVScompare(localVS, serverVS);
			return Nirvana.launcher.statusLabel.getText();
		});
	}
}
