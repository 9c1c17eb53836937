package com.ixlevik.pe.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts the hub stand-in (stubs/hub/HubStub.java) in a JVM of its own, and points this JVM's
 * SecurityConfig at a copy of the stand-in's client configuration.
 */
public class HubFixture {
	private final Process process;
	public final int port;
	private final List<String> printed = new CopyOnWriteArrayList<>();

	public HubFixture(int fail503, String... options) throws IOException {
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		List<String> command = new ArrayList<>(Arrays.asList(java, "-cp", System.getProperty("surefire.test.class.path"),
				"-Dcom.ixlevik.config.dir=stubs/hub/conf", "stubs/hub/HubStub.java", "0", Integer.toString(fail503)));
		command.addAll(Arrays.asList(options));
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		while ((line = out.readLine()) != null && !line.startsWith("HUB LISTENING ")) {
			System.out.println(line);
		}
		if (line == null) {
			throw new IOException("Hub stand-in did not start");
		}
		port = Integer.parseInt(line.substring("HUB LISTENING ".length()));
		Thread drain = new Thread(() -> out.lines().forEach(l -> {
			System.out.println(l);
			printed.add(l);
		}));
		drain.setDaemon(true);
		drain.start();
	}

	public String url() {
		return "https://localhost:" + port + "/pe";
	}

	/**
	 * Waits up to five seconds for the stand-in to print a line that starts with prefix, and
	 * returns it, or null.
	 */
	public String awaitLine(String prefix) throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			for (String line : printed) {
				if (line.startsWith(prefix)) {
					return line;
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	public void stop() {
		process.destroy();
	}

	/**
	 * Copies stubs/hub/client under target/ and makes it the config folder, before SecurityConfig
	 * and ClientConfig load.
	 */
	public static void useClientConfig(String name) throws IOException {
		Path dir = Paths.get("target", name);
		Files.createDirectories(dir);
		for (File f : new File("stubs/hub/client").listFiles()) {
			Files.copy(f.toPath(), dir.resolve(f.getName()), StandardCopyOption.REPLACE_EXISTING);
		}
		System.setProperty("com.ixlevik.config.dir", dir.toString());
	}
}
