/*
 * Tests that ClientPathFinder.autoSearch, with user.home set to a temporary folder, returns the
 * folder that holds both vs and D2Fans.dll.
 */
package net.alretor.client.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientPathFinderTest {

	@TempDir
	Path home;

	@Test
	void findsClientUnderHomeAndPassesOverOneWithoutDll() throws Exception {
		// The folder without D2Fans.dll lies on the way to the real client, so it is met first.
		File client = home.resolve("NirvanaOnline/games/NirvanaOnline").toFile();
		client.mkdirs();
		new File(client, "vs").createNewFile();
		// Two levels up is home/NirvanaOnline, which gets a vs file but no D2Fans.dll.
		new File(client.getParentFile().getParentFile(), "vs").createNewFile();
		new File(client, "D2Fans.dll").createNewFile();

		String oldHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		try {
			assertEquals(client.getAbsolutePath(), ClientPathFinder.autoSearch(0));
		} finally {
			// This runs in finally so that a failed assert does not leave later code in the same
			// JVM reading the temporary home.
			System.setProperty("user.home", oldHome);
		}
	}
}
