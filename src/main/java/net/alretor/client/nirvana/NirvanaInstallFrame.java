/*
 * Builds the install window for the Nirvana client, where the user either points at an existing
 * client folder or picks a folder for a fresh download. Two radio buttons switch a card panel
 * between those two forms, and the shared action button calls setExistingClientPath or
 * startInstall depending on which radio is selected. Both paths write their results into static
 * fields on Nirvana and refresh the launcher through Nirvana.updateUIByVScompare. Folder search
 * and the download run on background threads, and their results come back to the Swing event
 * thread through SwingUtilities.invokeLater.
 */
package net.alretor.client.nirvana;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.alretor.client.tools.ClientDownloadLimit;
import net.alretor.client.tools.ClientPathFinder;
import net.alretor.client.tools.Utils;
import net.alretor.client.tools.v;

/**
 * Window that the launcher opens; while it is open it is kept in Nirvana.installFrame, and that
 * reference is cleared when the window closes.
 */
public class NirvanaInstallFrame extends JFrame {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Launcher passed in by the caller; the window is placed next to it, and it runs the download
	 * and owns the failure dialog.
	 */
	private Nirvana launcher;
	private JRadioButton hasClientRadio;
	private JRadioButton noClientRadio;
	private JPanel existingClientPanel;
	private JTextField clientPathField;
	private JLabel localVersionLabel;
	private JLabel serverVersionLabel;
	private JPanel installLocationPanel;
	private JTextField installPathField;
	private JPanel contentSwapPanel;
	private CardLayout cardLayout;
	private JButton startInstallButton;
	
	/**
	 * Guards startInstall against a second start. It is set before the worker thread starts and
	 * reset only in the failure branch.
	 */
	private AtomicBoolean installing = new AtomicBoolean(false);
	
	/**
	 * initComponents may load Nirvana.localVS from a saved path, so the version label is filled
	 * only after it has run.
	 */
	public NirvanaInstallFrame(Nirvana launcher) {
		super("涅槃秘境 - 安装");
		this.launcher = launcher;
		initWindow();
		initComponents();
		if (localVersionLabel != null && Nirvana.localVS != null && !Nirvana.localVS.trim().isEmpty()) {
			localVersionLabel.setText(Nirvana.localVS);
		}
	}
	
	/**
	 * Disposes rather than exits on close, so closing this window leaves the launcher running.
	 */
	private void initWindow() {
		setSize(780, 450);
		Utils.applyAppIcon(this);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setLocationRelativeTo(launcher);
		setResizable(false);
		getContentPane().setBackground(new Color(21, 23, 30));
		getContentPane().setLayout(new BorderLayout());
		
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// The static reference is cleared only if it still points at this instance, so a
				// newer install frame stored there is not lost.
				if (Nirvana.installFrame == NirvanaInstallFrame.this) {
					Nirvana.installFrame = null;
				}
				
			}
		});
	}
	
	/**
	 * Lays out one column in a GridBagLayout: a title, the radio row, a separator, the card panel
	 * and the button row, in rows 0 to 4.
	 */
	private void initComponents() {
		JPanel rightPanel = new JPanel();
		rightPanel.setOpaque(false);
		rightPanel.setLayout(new GridBagLayout());
		rightPanel.setBorder(BorderFactory.createEmptyBorder(20, 10, 20, 30));

		// One constraints object is reused for every row; gridy, fill, insets and anchor are
		// changed before each add, so the order of these assignments matters.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 0, 5, 0);
		gbc.gridx = 0;
		gbc.weightx = 1.0;

		gbc.gridy = 0;
		JLabel titleLabel = new JLabel("《涅槃秘境》安装");
		titleLabel.setForeground(Color.WHITE);
		titleLabel.setFont(Utils.getFont(20));
		rightPanel.add(titleLabel, gbc.clone());

		gbc.gridy = 1;
		JPanel radioPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 20, 5));
		radioPanel.setOpaque(false);
		
		hasClientRadio = new JRadioButton("已有客户端");
		hasClientRadio.setForeground(new Color(200, 200, 200));
		hasClientRadio.setFont(Utils.getFont(14));
		hasClientRadio.setOpaque(false);
		hasClientRadio.setCursor(new Cursor(Cursor.HAND_CURSOR));
		
		noClientRadio = new JRadioButton("全新安装");
		noClientRadio.setForeground(new Color(200, 200, 200));
		noClientRadio.setFont(Utils.getFont(14));
		noClientRadio.setOpaque(false);
		noClientRadio.setCursor(new Cursor(Cursor.HAND_CURSOR));
		noClientRadio.setSelected(true);
		
		ButtonGroup group = new ButtonGroup();
		group.add(hasClientRadio);
		group.add(noClientRadio);
		// The later setSelected call wins inside the ButtonGroup, so the window opens on the
		// existing-client card.
		hasClientRadio.setSelected(true);
		
		radioPanel.add(hasClientRadio);
		radioPanel.add(noClientRadio);
		rightPanel.add(radioPanel, gbc.clone());

		gbc.gridy = 2;
		gbc.insets = new Insets(10, 0, 10, 0);
		JPanel separatorPanel = new JPanel();
		separatorPanel.setOpaque(true);
		separatorPanel.setBackground(new Color(60, 60, 60));
		separatorPanel.setPreferredSize(new Dimension(400, 1));
		rightPanel.add(separatorPanel, gbc.clone());
		// Restores the default vertical spacing after the separator's wider insets.
		gbc.insets = new Insets(5, 0, 5, 0);

		gbc.gridy = 3;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 0;
		// Card names "hasClient" and "noClient" must match the strings that updatePanelVisibility
		// passes to cardLayout.show.
		cardLayout = new CardLayout();
		contentSwapPanel = new JPanel(cardLayout);
		contentSwapPanel.setOpaque(false);
		
		existingClientPanel = createExistingClientPanel();
		contentSwapPanel.add(existingClientPanel, "hasClient");
		
		installLocationPanel = createInstallLocationPanel();
		contentSwapPanel.add(installLocationPanel, "noClient");
		
		rightPanel.add(contentSwapPanel, gbc.clone());

		gbc.gridy = 4;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.insets = new Insets(20, 0, 0, 0);
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.setOpaque(false);
		
		startInstallButton = new JButton("开始安装");
		startInstallButton.setFont(Utils.getFont(15));
		startInstallButton.setBackground(new Color(0, 116, 219));
		startInstallButton.setForeground(Color.WHITE);
		startInstallButton.setBorderPainted(false);
		startInstallButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		startInstallButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// One button serves both modes; the selected radio decides whether it confirms an
				// existing folder or starts a download.
				if (hasClientRadio.isSelected()) {
					setExistingClientPath();
				} else {
					startInstall();
				}
			}
		});
		buttonPanel.add(startInstallButton);
		rightPanel.add(buttonPanel, gbc.clone());

		getContentPane().add(rightPanel, BorderLayout.CENTER);

		ActionListener radioListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updatePanelVisibility();
			}
		};
		hasClientRadio.addActionListener(radioListener);
		noClientRadio.addActionListener(radioListener);
		
		// Called once here so that the card and button label match the initial radio selection
		// before any click.
		updatePanelVisibility();
	}
	
	/**
	 * Builds the existing-client form: a path row, local and server version rows, and a hint, in a
	 * 4×1 grid.
	 */
	private JPanel createExistingClientPanel() {
		JPanel panel = new JPanel(new GridLayout(4, 1, 0, 10));
		panel.setOpaque(false);
		panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));

		JPanel pathRow = new JPanel(new BorderLayout(5, 0));
		pathRow.setOpaque(false);
		JLabel pathLabel = new JLabel("客户端路径：");
		pathLabel.setForeground(new Color(180, 180, 180));
		pathLabel.setFont(Utils.getFont(13));
		pathRow.add(pathLabel, BorderLayout.WEST);
		
		clientPathField = new JTextField(28);
		clientPathField.setEditable(false);
		clientPathField.setFont(Utils.getFont(12));
		clientPathField.setBackground(new Color(30, 33, 40));
		clientPathField.setForeground(Color.WHITE);
		clientPathField.setBorder(BorderFactory.createLineBorder(new Color(50, 50, 50)));
		String existingPath = Nirvana.confGamePath;
		// A stored path that is empty or equal to one of the two hint placeholder texts counts as
		// unset, and the last path saved under "nirvana" is tried instead.
		if (existingPath == null || existingPath.trim().isEmpty() || existingPath.trim().equals("指定到 NirvanaOnline 文件夹即可") || existingPath.trim().equals("指定到 DFMJClient 文件夹即可")) {
			existingPath = Utils.getLastSetPath("nirvana");
		}
		// The same placeholder test is repeated on the fallback value. Only a real path is shown,
		// copied into Nirvana.confGamePath and used to read the local version.
		if (existingPath != null && !existingPath.trim().isEmpty() && !existingPath.trim().equals("指定到 NirvanaOnline 文件夹即可") && !existingPath.trim().equals("指定到 DFMJClient 文件夹即可")) {
			clientPathField.setText(existingPath.trim());
			Nirvana.confGamePath = existingPath.trim();
			Nirvana.localVS = Utils.getLocalvsinfo(existingPath.trim());
		}
		pathRow.add(clientPathField, BorderLayout.CENTER);
		
		JButton setPathButton = new JButton("设置路径");
		setPathButton.setFont(Utils.getFont(12));
		setPathButton.setBackground(new Color(41, 43, 51));
		setPathButton.setForeground(Color.WHITE);
		setPathButton.setBorderPainted(false);
		setPathButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		setPathButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chooseClientPathAction();
			}
		});
		pathRow.add(setPathButton, BorderLayout.EAST);
		panel.add(pathRow);

		JPanel localVersionRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		localVersionRow.setOpaque(false);
		JLabel localVerTitle = new JLabel("本地版本：");
		localVerTitle.setForeground(new Color(180, 180, 180));
		localVerTitle.setFont(Utils.getFont(13));
		localVersionRow.add(localVerTitle);
		localVersionLabel = new JLabel("--");
		localVersionLabel.setForeground(new Color(200, 200, 200));
		localVersionLabel.setFont(Utils.getFont(13));
		localVersionRow.add(localVersionLabel);
		panel.add(localVersionRow);

		JPanel serverVersionRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		serverVersionRow.setOpaque(false);
		JLabel serverVerTitle = new JLabel("最新版本：");
		serverVerTitle.setForeground(new Color(180, 180, 180));
		serverVerTitle.setFont(Utils.getFont(13));
		serverVersionRow.add(serverVerTitle);
		// The server version is read once at build time; later changes to Nirvana.serverVS do not
		// update this label.
		serverVersionLabel = new JLabel(Nirvana.serverVS);
		serverVersionLabel.setForeground(new Color(200, 200, 200));
		serverVersionLabel.setFont(Utils.getFont(13));
		serverVersionRow.add(serverVersionLabel);
		panel.add(serverVersionRow);
		
		JLabel hintLabel = new JLabel("选择路径指定到 NirvanaOnline 文件夹即可");
		hintLabel.setForeground(new Color(140, 140, 140));
		hintLabel.setFont(Utils.getFont(11));
		panel.add(hintLabel);

		return panel;
	}
	
	/**
	 * Builds the fresh-install form, a label plus a read-only path field with a button that opens
	 * a folder chooser.
	 */
	private JPanel createInstallLocationPanel() {
		JPanel panel = new JPanel(new GridLayout(2, 1, 0, 5));
		panel.setOpaque(false);
		
		JLabel locationLabel = new JLabel("安装位置");
		locationLabel.setForeground(new Color(180, 180, 180));
		locationLabel.setFont(Utils.getFont(13));
		panel.add(locationLabel);

		JPanel pathRowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		pathRowPanel.setOpaque(false);
		
		installPathField = new JTextField(30);
		installPathField.setEditable(false);
		installPathField.setFont(Utils.getFont(12));
		installPathField.setBackground(new Color(30, 33, 40));
		installPathField.setForeground(Color.WHITE);
		installPathField.setBorder(BorderFactory.createLineBorder(new Color(50, 50, 50)));
		
		// The default target is "client/nirvana" resolved against the working directory. For
		// example, a working directory of C:\L gives C:\L\client\nirvana on Windows.
		String defaultPath = new File("client" + File.separator + "nirvana").getAbsolutePath();
		installPathField.setText(defaultPath);
		pathRowPanel.add(installPathField);
		
		JButton changePathButton = new JButton("更改路径");
		changePathButton.setFont(Utils.getFont(12));
		changePathButton.setBackground(new Color(41, 43, 51));
		changePathButton.setForeground(Color.WHITE);
		changePathButton.setBorderPainted(false);
		changePathButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		changePathButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeInstallPath();
			}
		});
		pathRowPanel.add(changePathButton);
		
		panel.add(pathRowPanel);

		return panel;
	}
	
	/**
	 * Switches the visible card and relabels the shared button to match the selected mode.
	 */
	private void updatePanelVisibility() {
		boolean hasClient = hasClientRadio.isSelected();
		cardLayout.show(contentSwapPanel, hasClient ? "hasClient" : "noClient");

		// Re-enables the button each time the mode changes, because startInstall disables it.
		startInstallButton.setEnabled(true);
		if (hasClient) {
			startInstallButton.setText("确定");
		} else {
			startInstallButton.setText("开始安装");
		}
	}
	
	/**
	 * The field is read-only, so this chooser is the only way to change the install folder.
	 * Cancelling leaves the previous value.
	 */
	private void changeInstallPath() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle("选择安装目录");
		
		int result = chooser.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			File selectedDir = chooser.getSelectedFile();
			installPathField.setText(selectedDir.getAbsolutePath());
		}
	}
	
	/**
	 * With custom option labels, showOptionDialog returns the clicked index: 0 matches YES_OPTION
	 * and 1 matches NO_OPTION. Closing the dialog returns CLOSED_OPTION and does nothing.
	 */
	private void chooseClientPathAction() {
		Object[] yesNo = {"是", "否"};
		int option = JOptionPane.showOptionDialog(this,
			"是否自动查找游戏目录？",
			"目录选择", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
			null, yesNo, yesNo[1]);

		if (option == JOptionPane.NO_OPTION) {
			manualSelectClientPath();
		} else if (option == JOptionPane.YES_OPTION) {
			autoSearchClientPath();
		}
	}
	
	/**
	 * Only an approved choice that passes validateClientPath is stored. Otherwise a warning is
	 * shown and the current path is kept.
	 */
	private void manualSelectClientPath() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle("选择客户端目录（NirvanaOnline）");
		
		int result = chooser.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			File selectedDir = chooser.getSelectedFile();
			if (validateClientPath(selectedDir)) {
				updateClientPathDisplay(selectedDir.getAbsolutePath());
			} else {
				JOptionPane.showMessageDialog(this, 
					"所选目录不是有效的客户端目录，请选择包含 NirvanaOnline 的目录", 
					v.rshm.get("09"), JOptionPane.WARNING_MESSAGE);
			}
		}
	}
	
	/**
	 * Shows a progress dialog whose title changes at fixed delays while
	 * ClientPathFinder.autoSearch runs on its own thread.
	 */
	private void autoSearchClientPath() {
		final JDialog progressDialog = Utils.getProgressDialog();
		progressDialog.setTitle("正在搜索客户端...");

		final Timer textTimer = new Timer();
		// timePoints[i] is the delay in milliseconds for messages[i], so both arrays must stay the
		// same length. For example, after 8000 ms the title becomes the third message.
		long[] timePoints = {1000, 4000, 8000, 12000, 16000, 21000, 30000, 40000, 50000};
		final String[] messages = {
			"进行准备工作",
			"开始检索",
			"开足马力",
			"有牛，有马，我是牛马",
			"牛马拼了！",
			"搞不动了，要力竭了",
			"你藏得太深了，我还在找",
			"你本地到底有没有客户端？",
			"感觉被你忽悠了！"
		};

		for (int i = 0; i < timePoints.length; i++) {
			final int index = i;
			textTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Each timer task fires on the Timer thread, so the title change is passed to
					// the event thread, and only while the dialog is still visible.
					if (progressDialog.isVisible()) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								progressDialog.setTitle(messages[index]);
							}
						});
					}
				}
			}, timePoints[i]);
		}

		// The search runs off the event thread so the window stays responsive. Every outcome
		// cancels the timer and disposes the dialog before showing its result.
		new Thread(new Runnable() {
			public void run() {
				try {
					// A null or blank result is treated as not found, and the user is offered a
					// manual selection.
					String foundPath = ClientPathFinder.autoSearch(0);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							textTimer.cancel();
							progressDialog.dispose();
							if (foundPath != null && !foundPath.trim().isEmpty()) {
								JOptionPane.showMessageDialog(NirvanaInstallFrame.this,
									"已找到客户端目录: " + foundPath,
									"提示", JOptionPane.INFORMATION_MESSAGE);
								updateClientPathDisplay(foundPath);
							} else {
								int opt = JOptionPane.showConfirmDialog(NirvanaInstallFrame.this,
									"未找到客户端目录，是否手动选择？",
									"提示", JOptionPane.YES_NO_OPTION);
								if (opt == JOptionPane.YES_OPTION) {
									manualSelectClientPath();
								}
							}
						}
					});
				} catch (Exception e) {
					// A failure also offers manual selection, with the exception message included
					// in the prompt.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							textTimer.cancel();
							progressDialog.dispose();
							int opt = JOptionPane.showConfirmDialog(NirvanaInstallFrame.this,
								"自动查找失败：" + e.getMessage() + "，是否手动选择？",
								"提示", JOptionPane.YES_NO_OPTION);
							if (opt == JOptionPane.YES_OPTION) {
								manualSelectClientPath();
							}
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * A folder counts as a client only if it exists, is a directory, and directly contains both a
	 * "vs" entry and D2Fans.dll.
	 */
	private boolean validateClientPath(File dir) {
		if (!dir.exists() || !dir.isDirectory()) {
			return false;
		}
		File vsFile = new File(dir, "vs");
		File dllFile = new File(dir, "D2Fans.dll");
		return vsFile.exists() && dllFile.exists();
	}
	
	/**
	 * Stores the path, saves it to the config file under "nirvana", reloads the local version and
	 * the two file sizes, and refreshes the launcher. The window stays open, and the confirm
	 * button re-validates the path through setExistingClientPath.
	 */
	private void updateClientPathDisplay(String path) {
		clientPathField.setText(path);
		Nirvana.confGamePath = path;
		Utils.updateConfFile(v.confFilePath, path, "nirvana");
		Nirvana.localVS = Utils.getLocalvsinfo(path);
		Nirvana.localPatchD2MPQSize = Utils.getLocalFileSize(path, "Patch_D2.mpq");
		Nirvana.localD2fandllSize = Utils.getLocalFileSize(path, "D2Fans.dll");
		localVersionLabel.setText(Nirvana.localVS);
		// Compares the freshly read local version with the server version to update the launcher
		// state.
		Nirvana.updateUIByVScompare(Nirvana.localVS, Nirvana.serverVS);
	}

	/**
	 * Confirm action for existing-client mode. It repeats the persistence done in
	 * updateClientPathDisplay and then closes the window.
	 */
	private void setExistingClientPath() {
		String path = clientPathField.getText();
		// An empty field means no path was chosen yet, because the field cannot be typed into.
		if (path == null || path.trim().isEmpty()) {
			JOptionPane.showMessageDialog(this, 
				"请先设置客户端路径", 
				v.rshm.get("09"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		File dir = new File(path);
		// Re-checks the folder at confirm time, since a path loaded from saved config was not
		// validated when it was shown.
		if (!validateClientPath(dir)) {
			JOptionPane.showMessageDialog(this, 
				"所选目录不是有效的客户端目录，请重新选择", 
				v.rshm.get("09"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		Nirvana.confGamePath = path;
		Utils.updateConfFile(v.confFilePath, path, "nirvana");
		Nirvana.localVS = Utils.getLocalvsinfo(path);
		Nirvana.localPatchD2MPQSize = Utils.getLocalFileSize(path, "Patch_D2.mpq");
		Nirvana.localD2fandllSize = Utils.getLocalFileSize(path, "D2Fans.dll");
		Nirvana.updateUIByVScompare(Nirvana.localVS, Nirvana.serverVS);
		// Runs only after the config and launcher have been updated, so closing the window never
		// skips those steps.
		dispose();
	}
	
	/**
	 * Starts a full client download into the chosen folder, with the game placed in a
	 * NirvanaOnline subfolder.
	 */
	private void startInstall() {
		// A repeated click while an install is running returns without doing anything.
		if (installing.get()) {
			return;
		}
		// When the download limit check refuses, the method returns before any state is changed.
		if (!ClientDownloadLimit.tryAllowOrNotify(this, "nirvana")) {
			return;
		}
		installing.set(true);
		String installDir = installPathField.getText();
		// Example: an install folder of D:\games gives D:\games\NirvanaOnline on Windows.
		String gameDir = installDir + File.separator + "NirvanaOnline";
		startInstallButton.setEnabled(false);

		// Hides the launcher held in the static Nirvana.launcher field, which may be a different
		// reference from this frame's launcher field.
		if (Nirvana.launcher != null && Nirvana.launcher.isDisplayable()) {
			Nirvana.launcher.setVisible(false);
		}
		
		// The frame is disposed before the download starts. Failures are therefore shown against
		// the launcher, not this window.
		dispose();

		// The download runs on a new thread. Only an exception reaches the event thread, where it
		// resets the guard and reports the failure.
		new Thread(new Runnable() {
			public void run() {
				try {
					launcher.downloadFullClientWithProgress(installDir, gameDir);
				} catch (final Exception e) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							installing.set(false);
							JOptionPane.showMessageDialog(launcher,
								"安装失败：" + e.getMessage(),
								v.rshm.get("09"),
								JOptionPane.ERROR_MESSAGE);
						}
					});
				}
			}
		}).start();
	}
}
