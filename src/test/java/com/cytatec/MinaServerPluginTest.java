/*
 * Captures standard output to check that each MinaServerPlugin call prints one
 * "MinaServerPlugin.<method>()!!" line and returns false or null.
 */
package com.cytatec;

import static org.junit.jupiter.api.Assertions.*;

import com.cytatec.netty.server.plugin.impl.MinaServerPlugin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;

class MinaServerPluginTest {

	@Test
	void everyCallOnlyPrintsItsName() throws Exception {
		// System.out is swapped for a buffer and restored in finally, so a failed assertion cannot
		// leave output redirected.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		MinaServerPlugin plugin = new MinaServerPlugin();
		try {
			plugin.startServer(9, 1, 1);
			assertFalse(plugin.addLogic("com.cytatec", TestSupport.bundle("1=RecordingLogic")));
			assertFalse(plugin.addWhiteList("1.1.1.1"));
			assertFalse(plugin.addBlackList(new CopyOnWriteArrayList<>(new String[] { "1.1.1.1" })));
			assertFalse(plugin.removeWhiteList("1.1.1.1"));
			assertNull(plugin.getClientChannel());
			plugin.ShutDown();
		} finally {
			System.setOut(out);
		}
		// Each call adds one line in call order, and the output ends with a line separator, hence
		// the trailing empty element.
		assertEquals(String.join(System.lineSeparator(), "MinaServerPlugin.startServer()!!", "MinaServerPlugin.addLogic()!!",
				"MinaServerPlugin.addWhiteList()!!", "MinaServerPlugin.addBlackList()!!", "MinaServerPlugin.removeWhiteList()!!",
				"MinaServerPlugin.getClientChannel()!!", "MinaServerPlugin.ShutDown()!!", ""), printed.toString());
	}
}
