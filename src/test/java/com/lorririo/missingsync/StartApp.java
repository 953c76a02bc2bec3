package com.lorririo.missingsync;

import com.lorririo.stubs.Desktop;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start command: runs the app in its host, Robolectric, as a phone would, then the steps of
 * the file named by -Dsteps (see Host for the steps), printing the screen after each. Not named
 * *Test, so the normal test run leaves it out:
 *   mvn -q test -Dtest=StartApp -Dsteps=examples/start.steps
 * -Ddata=FILE fills the phone's stores from FILE. -Ddesktop=FILE starts the desktop stand-in, which
 * hands out the sync commands of FILE and offers pairing with the key -Dkey (default 1234).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@BeforeClass
	public static void trust() throws Exception {
		// the desktop's certificate must be trusted before the app sets up its SSL context
		if (System.getProperty("desktop") != null) Desktop.trust();
	}

	@Test
	public void start() throws Exception {
		String steps = System.getProperty("steps");
		String data = System.getProperty("data");
		String commands = System.getProperty("desktop");
		Desktop desktop = null;
		if (commands != null) {
			String key = System.getProperty("key", "1234");
			desktop = new Desktop("Desktop", key, true);
			if (new File(commands).isFile()) desktop.load(new File(commands));
			System.out.println("desktop: shows the key " + key);
		}
		Host host = new Host();
		host.desktop = desktop;
		host.start(data == null ? null : new File(data));
		System.out.print(host.screen());
		if (steps != null) {
			for (String line : Files.readAllLines(Paths.get(steps))) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) continue;
				System.out.println("> " + line);
				String note = host.step(line);
				if (note.length() > 0) System.out.println("  (" + note + ")");
				System.out.print(host.screen());
			}
		}
		host.stop();
		if (desktop != null) desktop.stop();
	}
}
