/*
 * Runs the mains of the runnable server plugin and the client plugin on background threads. It
 * waits until the server handler counts one connection, then requires both threads to still be
 * alive.
 */
package com.cytatec;

import static com.cytatec.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cytatec.server.plugin.impl.PrivateClientPlugin;
import com.cytatec.server.plugin.impl.PrivateServerRunnableHandler;
import com.cytatec.server.plugin.impl.PrivateServerRunnablePlugin;

import org.junit.jupiter.api.Test;

/** The mains of the plug-ins that run in their own daemon threads keep running (port 8888). */
class MainsTest {

	@Test
	void runnableServerAndClientMainsKeepRunningAndConnect() throws Exception {
		Thread server = background(() -> {
			PrivateServerRunnablePlugin.main(new String[0]);
			return null;
		});
		Thread client = background(() -> {
			PrivateClientPlugin.main(new String[0]);
			return null;
		});
		// channelSize reports the runnable handler's current connection count; a value of 1 means
		// the client reached the server.
		await("the client to connect to the server", () -> PrivateServerRunnableHandler.channelSize() == 1);
		assertTrue(server.isAlive());
		assertTrue(client.isAlive());
	}
}
