/*
 * Writes each log message as one line on standard output.
 */
package net.alretor.client.tools;

/**
 * 日志：每条一行，写到标准输出。
 */
public class Logger {

	public static void info(String msg) {
		System.out.println(msg);
	}
}
