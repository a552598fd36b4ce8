/*
 * Checks how each plugin's logic registration handles bad bundle entries and duplicates of a type.
 * Results are read back from LogicManage or, for PrivateClientPlugin, from
 * PrivateClientHandler.logic_list. It also checks that the WebSocket plugin's bundle registers
 * JSON logic by name.
 */
package com.cytatec;

import static com.cytatec.TestSupport.bundle;
import static org.junit.jupiter.api.Assertions.*;

import com.cytatec.example.EchoLogic;
import com.cytatec.netty.server.plugin.impl.NettyServerPlugin;
import com.cytatec.netty.util.LogicManage;
import com.cytatec.server.logic.CommonLogic;
import com.cytatec.server.plugin.ServerPlugin;
import com.cytatec.server.plugin.impl.*;
import com.cytatec.websocket.plugin.impl.WebSocketServerPlugin;

import java.lang.reflect.Field;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class LogicRegistrationTest {

	static Stream<ServerPlugin> plugins() {
		return Stream.of(new NettyServerPlugin(), new PrivateServerPlugin(), new PrivateServerRunnablePlugin(),
				new PrivateMultiClientPlugin(), new PrivateClientPlugin(), new WebSocketServerPlugin());
	}

	/** As in a new process: nothing registered yet. */
	static void clearRegistries() throws Exception {
		// Nulls both static registries so that each case starts empty; LogicManage's field is
		// private and needs reflection, while the client handler's is public.
		Field logic_list = LogicManage.class.getDeclaredField("logic_list");
		logic_list.setAccessible(true);
		logic_list.set(null, null);
		PrivateClientHandler.logic_list = null;
	}

	/**
	 * PrivateClientPlugin keeps its logic in the handler's own static map, while the other plugins
	 * use LogicManage.
	 */
	static CommonLogic registered(ServerPlugin plugin, int type) {
		return plugin instanceof PrivateClientPlugin ? PrivateClientHandler.logic_list.get(type) : LogicManage.getExecuteLogic(type);
	}

	@ParameterizedTest
	@MethodSource("plugins")
	void badEntriesAreSkippedAndTheFirstLogicOfATypeWins(ServerPlugin plugin) throws Exception {
		clearRegistries();
		// The WebSocket plugin's bundle keys are JSON logic names, so type 10 is registered
		// directly here.
		if (plugin instanceof WebSocketServerPlugin) {
			plugin.addLogic(10, new RecordingLogic());
		} else {
			// A non-numeric key, an unknown class and an empty class name together make the call
			// return false.
			assertFalse(plugin.addLogic("com.cytatec", bundle("abc=RecordingLogic\n10=NoSuchLogic\n11=\n")));
			// This bundle returns true despite its non-numeric key, and RecordingLogic becomes
			// type 10.
			assertTrue(plugin.addLogic("com.cytatec", bundle("abc=RecordingLogic\n10=RecordingLogic\n")));
			plugin.addLogic("com.cytatec.example", bundle("10=EchoLogic"));
		}
		// Later registrations for 10, by bundle or by object, leave the first logic in place.
		plugin.addLogic(10, new EchoLogic());
		assertInstanceOf(RecordingLogic.class, registered(plugin, 10));
		// Type 11's empty class name registered nothing.
		assertNull(registered(plugin, 11));
	}

	@Test
	void webSocketBundleRegistersJsonLogicByName() throws Exception {
		WebSocketServerPlugin plugin = new WebSocketServerPlugin();
		assertFalse(plugin.addLogic("com.cytatec", bundle("Bad=NoSuchLogic\n")));
		assertTrue(plugin.addLogic("com.cytatec", bundle("Rec=RecordingLogic\n")));
		assertFalse(plugin.addLogic("com.cytatec.example", bundle("Rec=EchoLogic\n")));
		assertInstanceOf(RecordingLogic.class, LogicManage.getJsonExecuteLogic("Rec"));
		assertFalse(LogicManage.jsonLogicContains("Bad"));
	}
}
