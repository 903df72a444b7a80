package com.evrovan.speech.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The example host app. It runs HostApp under Robolectric, which plays the Android device; the
 * command line reaches it through the system property example.args.
 */
public class Example {
	public static void main(String[] args) {
		if (args.length == 0) {
			System.out.println("usage: example/run online <speech.wav> [stop|cancel|destroy] [--save DIR]"
					+ " [--errlog DIR] [--no-network] [--no-server]\n"
					+ "       example/run recognizer <speech.wav> [cancel|stop|release] [--no-network] [--no-server]\n"
					+ "       example/run dialog <speech.wav> <out.png> [--press speak-over|quit] [--no-network] [--no-server]\n"
					+ "       example/run offline [<speech.wav>] [--not-installed] [--no-network]");
			System.exit(2);
		}
		System.setProperty("example.args", String.join("\n", args));
		Result result = JUnitCore.runClasses(HostApp.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
