package com.albelor.cloud;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;

/**
 * The manager for one test class ({@code @ClassRule}), in a VM of its own since its web-service
 * interface has the name of the client's: the manager's RunningManager.main on its test class path
 * (001_albelor/target/test-classpath.txt, written by its build), -Dalbelor.settings passed on. The
 * client settings it writes become albelor.client.settings, which the endpoint manager reads.
 */
public class ManagerProcess extends ExternalResource {
	private static final File MANAGER = new File("../001_albelor");

	private Process process;

	@Override
	protected void before() throws Throwable {
		File settings = File.createTempFile("client", ".properties");
		settings.delete();
		settings.deleteOnExit();
		String classpath = new File(MANAGER, "target/test-classes") + File.pathSeparator + new File(MANAGER, "target/classes")
				+ File.pathSeparator + new String(Files.readAllBytes(new File(MANAGER, "target/test-classpath.txt").toPath()), "UTF-8").trim();
		List<String> command = new ArrayList<>();
		command.add(System.getProperty("java.home") + "/bin/java");
		if (System.getProperty("albelor.settings") != null) {
			command.add("-Dalbelor.settings=" + System.getProperty("albelor.settings"));
		}
		command.add("-cp");
		command.add(classpath);
		command.add("com.albelor.cloud.RunningManager");
		command.add(settings.getPath());
		process = new ProcessBuilder(command).directory(MANAGER).redirectErrorStream(true)
				.redirectOutput(new File("target/manager.log")).start();
		for (int i = 0; i < 600 && !settings.exists(); i++) {
			if (!process.isAlive()) {
				throw new IllegalStateException("the manager stopped, see target/manager.log");
			}
			Thread.sleep(200);
		}
		System.setProperty("albelor.client.settings", settings.getPath());
	}

	@Override
	protected void after() {
		try {
			process.getOutputStream().close();
			process.waitFor();
		} catch (Exception e) {
			process.destroy();
		}
	}
}
