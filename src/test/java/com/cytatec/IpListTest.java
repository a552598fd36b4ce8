/*
 * Tests the IP list rules by reflection on each handler's public static ip_WhiteList and
 * ip_BlackList fields and its static CheckWhiteList, CheckBlackList and FilterIPAddress methods.
 * It then checks the add and remove return values of every plugin. Last, it checks that live
 * private server and client plugins close connections their lists refuse. The lists are static, so
 * each test resets them first, and whatever a test leaves behind is visible to any later test that
 * uses the same handler class.
 */
package com.cytatec;

import static com.cytatec.TestSupport.bundle;
import static org.junit.jupiter.api.Assertions.*;

import com.cytatec.netty.server.plugin.impl.NettyServerHandler;
import com.cytatec.netty.server.plugin.impl.NettyServerPlugin;
import com.cytatec.server.plugin.ServerPlugin;
import com.cytatec.server.plugin.impl.*;
import com.cytatec.websocket.plugin.impl.HttpSocketHandler;
import com.cytatec.websocket.plugin.impl.WebSocketServerPlugin;

import io.netty.channel.ChannelHandlerContext;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class IpListTest {

	/**
	 * Replaces both static lists. A null argument leaves the list unset; otherwise a fresh copy is
	 * stored, so the caller's list is never the one mutated.
	 */
	static void setLists(Class<?> handler, List<String> white, List<String> black) throws Exception {
		handler.getField("ip_WhiteList").set(null, white == null ? null : new CopyOnWriteArrayList<>(white));
		handler.getField("ip_BlackList").set(null, black == null ? null : new CopyOnWriteArrayList<>(black));
	}

	/**
	 * Looks up the static rule method by name, taking one String, and unboxes its Boolean result.
	 */
	static boolean call(Class<?> handler, String rule, String ip) throws Exception {
		return (Boolean) handler.getMethod(rule, String.class).invoke(null, ip);
	}

	/**
	 * FilterIPAddress takes the context plus a string; the empty string is passed, and the results
	 * below follow the connection's remote address, 127.0.0.1.
	 */
	static boolean filter(Class<?> handler, ChannelHandlerContext ctx) throws Exception {
		return (Boolean) handler.getMethod("FilterIPAddress", ChannelHandlerContext.class, String.class).invoke(null, ctx, "");
	}

	/**
	 * The handler classes whose rule methods are exercised.
	 */
	static Stream<Class<?>> handlers() {
		return Stream.of(PrivateServerHandler.class, PrivateServerRunnableHandler.class, PrivateClientHandler.class,
				PrivateMultiClientHandler.class);
	}

	@ParameterizedTest
	@MethodSource("handlers")
	void checkAndFilterRules(Class<?> h) throws Exception {
		// With both lists unset, any non-empty address passes the white check and none is
		// blacklisted, but an empty address still fails the white check.
		setLists(h, null, null);
		assertTrue(call(h, "CheckWhiteList", "10.0.0.1"));
		assertFalse(call(h, "CheckBlackList", "10.0.0.1"));
		assertFalse(call(h, "CheckWhiteList", ""));

		setLists(h, List.of("10.0.0.1", "192.168.1"), List.of("172.16"));
		assertTrue(call(h, "CheckWhiteList", "10.0.0.1"));
		assertTrue(call(h, "CheckWhiteList", "192.168.1.7"));
		assertFalse(call(h, "CheckWhiteList", "10.0.0.2"));
		assertFalse(call(h, "CheckWhiteList", ""));
		assertTrue(call(h, "CheckBlackList", "172.16.0.9"));
		assertFalse(call(h, "CheckBlackList", "10.0.0.1"));
		assertFalse(call(h, "CheckBlackList", ""));
		// a prefix ends at an address segment boundary
		assertFalse(call(h, "CheckWhiteList", "192.168.10.7"));
		assertFalse(call(h, "CheckBlackList", "172.160.0.9"));
		setLists(h, List.of("10.0.0.1"), List.of("10.0.0.2"));
		assertFalse(call(h, "CheckWhiteList", "10.0.0.15"));
		assertFalse(call(h, "CheckBlackList", "10.0.0.25"));

		ChannelHandlerContext ctx = TestSupport.connection().ctx();
		setLists(h, null, null);
		assertTrue(filter(h, ctx));
		setLists(h, List.of("10.0.0.1"), null);
		assertFalse(filter(h, ctx));
		setLists(h, List.of("127.0.0.1"), List.of("127.0.0"));
		assertFalse(filter(h, ctx), "blacklist wins over whitelist");
		// A prefix whitelist alone admits the connection.
		setLists(h, List.of("127.0.0"), null);
		assertTrue(filter(h, ctx));
	}

	/**
	 * Pairs each plugin with the handler class whose static lists it edits, as the reads of h's
	 * fields below confirm.
	 */
	static Stream<Arguments> plugins() {
		return Stream.of(Arguments.of(new NettyServerPlugin(), NettyServerHandler.class),
				Arguments.of(new PrivateServerPlugin(), PrivateServerHandler.class),
				Arguments.of(new PrivateServerRunnablePlugin(), PrivateServerRunnableHandler.class),
				Arguments.of(new PrivateClientPlugin(), PrivateClientHandler.class),
				Arguments.of(new PrivateMultiClientPlugin(), PrivateMultiClientHandler.class),
				Arguments.of(new WebSocketServerPlugin(), HttpSocketHandler.class));
	}

	@ParameterizedTest
	@MethodSource("plugins")
	void addAndRemoveReturnValues(ServerPlugin plugin, Class<?> h) throws Exception {
		// Removing from an unset list returns false rather than throwing.
		setLists(h, null, null);
		assertFalse(plugin.removeWhiteList("1.1.1.1"));
		assertFalse(plugin.removeBlackList("1.1.1.1"));

		assertFalse(plugin.addWhiteList(""));
		assertTrue(plugin.addWhiteList("1.1.1.1"));
		assertTrue(plugin.addWhiteList("1.1.1.1"));
		// An empty list adds nothing and returns false.
		assertFalse(plugin.addWhiteList(new CopyOnWriteArrayList<String>()));
		assertTrue(plugin.addWhiteList(new CopyOnWriteArrayList<>(List.of("2.2.2.2"))));
		assertFalse(plugin.addWhiteList(bundle("a=\n")));
		assertTrue(plugin.addWhiteList(bundle("a=\nb=3.3.3.3\n")));
		// Order follows the adds: string, then list, then bundle.
		assertEquals(List.of("1.1.1.1", "2.2.2.2", "3.3.3.3"), h.getField("ip_WhiteList").get(null));
		// Removal returns true only when the address was present.
		assertFalse(plugin.removeWhiteList("9.9.9.9"));
		assertTrue(plugin.removeWhiteList("1.1.1.1"));
		assertFalse(plugin.removeWhiteList("1.1.1.1"));

		// The black list follows the same return rules as the white list.
		assertFalse(plugin.addBlackList(""));
		assertTrue(plugin.addBlackList("4.4.4.4"));
		assertFalse(plugin.addBlackList(new CopyOnWriteArrayList<String>()));
		assertTrue(plugin.addBlackList(new CopyOnWriteArrayList<>(List.of("5.5.5.5"))));
		assertFalse(plugin.addBlackList(bundle("a=\n")));
		assertTrue(plugin.addBlackList(bundle("b=6.6.6.6\n")));
		assertEquals(List.of("4.4.4.4", "5.5.5.5", "6.6.6.6"), h.getField("ip_BlackList").get(null));
		assertTrue(plugin.removeBlackList("4.4.4.4"));
		assertFalse(plugin.removeBlackList("4.4.4.4"));
	}

	/** The peer closed the connection, with (reset) or without unread data. */
	static void assertClosed(Socket s) throws Exception {
		// A read of -1 means an orderly close; a SocketException from a reset is swallowed as the
		// same outcome, and any data byte fails the assertion.
		try {
			assertEquals(-1, s.getInputStream().read());
		} catch (SocketException reset) {
		}
	}

	@Test
	void privatePluginsCloseConnectionsTheirListsRefuse() throws Exception {
		// Both handlers' lists are reset, since earlier tests in this class leave entries behind.
		setLists(PrivateServerHandler.class, null, null);
		setLists(PrivateClientHandler.class, null, null);
		PrivateServerPlugin server = new PrivateServerPlugin();
		server.addLogic(7, new RecordingLogic());
		int port = TestSupport.freePort();
		TestSupport.background(() -> {
			server.startServer(port, 1, 1);
			return null;
		});
		TestSupport.connect(port).close();

		// With the loopback address blacklisted, the server closes the connection after the frame
		// arrives.
		assertTrue(server.addBlackList("127.0.0.1"));
		try (Socket s = TestSupport.connect(port)) {
			TestSupport.writeFrame(s, 7, "refused".getBytes());
			assertClosed(s);
		}
		// Once it is off the black list, the whitelist prefix 127.0 admits the loopback peer, and
		// logic 7 receives the payload.
		assertTrue(server.removeBlackList("127.0.0.1"));
		assertTrue(server.addWhiteList("127.0"));
		try (Socket s = TestSupport.connect(port)) {
			TestSupport.writeFrame(s, 7, "served".getBytes());
			assertEquals("served", RecordingLogic.CALLS.poll(10, TimeUnit.SECONDS).payload());
		}

		PrivateClientPlugin client = new PrivateClientPlugin();
		client.addLogic(7, new RecordingLogic());
		assertTrue(client.addWhiteList("10.1.2.3"));
		try (ServerSocket other = new ServerSocket(0)) {
			// accept gives up after 15 seconds if the client never connects.
			other.setSoTimeout(15000);
			client.startClient("127.0.0.1", other.getLocalPort());
			try (Socket s = other.accept()) {
				TestSupport.writeFrame(s, 7, "to client".getBytes());
				assertClosed(s);
			}
		}
		assertNull(RecordingLogic.CALLS.poll(1, TimeUnit.SECONDS));
	}
}
