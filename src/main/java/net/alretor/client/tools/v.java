package net.alretor.client.tools;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 启动器的设置与共享值。不设为 final，测试可以改指向。
 */
public class v {

	/** 启动器配置文件（java.util.Properties），相对于工作目录。 */
	public static String confFilePath = "data" + File.separator + "launcher.properties";

	/** 按编号查找的字符串表。其文本不在本源码中，这里保持为空。 */
	public static Map<String, String> rshm = new HashMap<String, String>();

	/** 更新服务器的基础地址，以 / 结尾；可用系统属性 nirvana.server 指定。 */
	public static String updateUrl = System.getProperty("nirvana.server", "http://localhost:8000/");
}
