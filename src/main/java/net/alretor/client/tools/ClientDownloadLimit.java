/*
 * Allows at most three full-client downloads per client per day, keeping the date and count in the
 * launcher config under the key client + ".downloads".
 */
package net.alretor.client.tools;

import java.awt.Component;
import java.time.LocalDate;

import javax.swing.JOptionPane;

/**
 * 完整客户端的每日下载次数限制。当天日期和次数以 "日期,次数" 存在配置文件中。
 */
public class ClientDownloadLimit {

	private static final int MAX_DOWNLOADS_PER_DAY = 3;

	/**
	 * 未超过当天上限时计一次并返回 true；否则在 parent 上提示并返回 false。
	 */
	public static boolean tryAllowOrNotify(Component parent, String client) {
		String key = client + ".downloads";
		String today = LocalDate.now().toString();
		int count = 0;
		String saved = Utils.getLastSetPath(key);
		// A count saved on another day is dropped, so each day starts again from 0.
		if (saved != null && saved.startsWith(today + ",")) {
			// Example: a saved "<today>,2" parses to 2, so this call is allowed and writes
			// "<today>,3"; the next call that day reads 3 and is refused without writing.
			count = Integer.parseInt(saved.substring(today.length() + 1));
		}
		if (count >= MAX_DOWNLOADS_PER_DAY) {
			JOptionPane.showMessageDialog(parent,
				"今日下载次数已达上限（每天 " + MAX_DOWNLOADS_PER_DAY + " 次），请明天再试",
				v.rshm.get("09"), JOptionPane.WARNING_MESSAGE);
			return false;
		}
		Utils.updateConfFile(v.confFilePath, today + "," + (count + 1), key);
		return true;
	}
}
