// The phone stand-in's start: runs the app on Robolectric with native graphics, starts the server
// replacement in this JVM on a free port (or uses the URL given as -Djalvalin.server), launches the
// manifest's launcher activity and then reads commands, one a line, from standard input or from the
// file given as first argument. Screenshots go to -Dphone.shots (default: shots/).
package com.jalvalin.device;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.jalvalin.server.WebServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneSession {
	public static void main(String[] args) {
		if (args.length > 0)
			System.setProperty("phone.commands", args[0]);
		Result r = new JUnitCore().run(PhoneSession.class);
		for (Failure f : r.getFailures())
			System.out.println("FAILED: " + f.getTrace());
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void session() throws Exception {
		if (System.getProperty("jalvalin.server") == null) {
			WebServer server = WebServer.start(0);
			System.setProperty("jalvalin.server", server.url());
		}
		System.out.println("server " + System.getProperty("jalvalin.server"));
		Phone phone = new Phone(System.out);
		phone.shotDir = new File(System.getProperty("phone.shots", "shots"));
		phone.shotDir.mkdirs();
		phone.launch();
		String commands = System.getProperty("phone.commands");
		try (BufferedReader in = new BufferedReader(commands != null ? new FileReader(commands) : new InputStreamReader(System.in))) {
			String line;
			while ((line = in.readLine()) != null) {
				try {
					if (!phone.run(line))
						break;
				} catch (IllegalArgumentException e) {
					System.out.println("ERROR: " + e.getMessage());
					if (commands != null)
						throw e;
				}
			}
		}
	}
}
