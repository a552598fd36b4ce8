/*
 * Runs every handler class inside an EmbeddedChannel, with logic, listeners and interceptors wired
 * in through the matching plugin. Each handler is fed hand-built packets of a 4-byte type followed
 * by payload bytes. Registrations land in shared static registries where the first logic of a type
 * is kept, and each handler here gets its own packet type, 31 to 36.
 */
package com.cytatec;

import static org.junit.jupiter.api.Assertions.*;

import com.cytatec.TestSupport.RecordingInterceptor;
import com.cytatec.channel.NettyClientChannel;
import com.cytatec.interceptor.ExecuteLogicInterceptor;
import com.cytatec.netty.server.plugin.impl.NettyServerHandler;
import com.cytatec.netty.server.plugin.impl.NettyServerPlugin;
import com.cytatec.server.event.EventListener;
import com.cytatec.server.event.EventTypes;
import com.cytatec.server.plugin.ServerPlugin;
import com.cytatec.server.plugin.impl.*;
import com.cytatec.websocket.plugin.impl.WebSocketFrameHandler;
import com.cytatec.websocket.plugin.impl.WebSocketServerPlugin;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;
import java.util.stream.Stream;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** Each handler runs a fresh logic per packet between the interceptors its plug-in was given. */
class LogicDispatchTest {

	/**
	 * Triples of plugin, handler factory and packet type; the handler is created only after the
	 * plugin has received its logic, listeners and interceptors.
	 */
	static Stream<Arguments> handlers() {
		return Stream.of(
				Arguments.of(new NettyServerPlugin(), (Supplier<ChannelHandler>) NettyServerHandler::new, 31),
				Arguments.of(new PrivateServerPlugin(), (Supplier<ChannelHandler>) PrivateServerHandler::new, 32),
				Arguments.of(new PrivateServerRunnablePlugin(), (Supplier<ChannelHandler>) PrivateServerRunnableHandler::new, 33),
				Arguments.of(new PrivateClientPlugin(), (Supplier<ChannelHandler>) PrivateClientHandler::new, 34),
				Arguments.of(new PrivateMultiClientPlugin(), (Supplier<ChannelHandler>) PrivateMultiClientHandler::new, 35),
				Arguments.of(new WebSocketServerPlugin(), (Supplier<ChannelHandler>) WebSocketFrameHandler::new, 36));
	}

	/**
	 * Builds the wire form the handlers read: a big-endian int type followed by the raw payload
	 * bytes. For "run" that is 4 + 3 = 7 bytes.
	 */
	static ByteBuf packet(int type, String payload) {
		ByteBuf buf = Unpooled.buffer(4 + payload.length());
		buf.writeInt(type);
		buf.writeBytes(payload.getBytes());
		return buf;
	}

	@ParameterizedTest
	@MethodSource("handlers")
	void anyBeforeMaySkipTheLogicAndAfterRunsInReverseOrder(ServerPlugin plugin, Supplier<ChannelHandler> handler, int type) throws Exception {
		List<String> log = new CopyOnWriteArrayList<>();
		RecordingInterceptor first = new RecordingInterceptor("a", log);
		RecordingInterceptor second = new RecordingInterceptor("b", log);
		// With interceptors a then b, one full run logs a:before, b:before, b:after, a:after.
		plugin.addExecuteLogicInterceptor(new ExecuteLogicInterceptor[] { first, second });
		BlockingQueue<NettyClientChannel> registered = new LinkedBlockingQueue<>();
		// The listener captures the handler's channel wrapper, so later checks can compare it by
		// identity with the one passed to the logic.
		plugin.addListener(EventTypes.CHANNEL_REGISTERED, new EventListener[] { registered::add });
		RecordingLogic registeredLogic = new RecordingLogic();
		plugin.addLogic(type, registeredLogic);

		// the Private* handlers admit only a connection with an IP address
		EmbeddedChannel channel = new EmbeddedChannel(handler.get()) {
			protected SocketAddress remoteAddress0() {
				return new InetSocketAddress("127.0.0.1", 1);
			}
		};
		// The EmbeddedChannel constructor registers the channel, so the listener has already fired
		// and poll needs no wait.
		NettyClientChannel connection = registered.poll();
		assertNotNull(connection, "listener gets the connection's channel");

		// The poll below does not wait, so it relies on the handler finishing the logic before
		// writeInbound returns.
		channel.writeInbound(packet(type, "run"));
		RecordingLogic.Call call = RecordingLogic.CALLS.poll();
		assertEquals("run", call.payload());
		assertSame(connection, call.channel());
		// The logic that ran is a different object from the registered one, so the handler called
		// newInstance.
		assertNotSame(registeredLogic, call.logic());
		List<String> expected = List.of("a:before:" + type, "b:before:" + type, "b:after", "a:after");
		assertEquals(expected, log);

		log.clear();
		// With only b requesting a skip, the logic does not run, but both befores and both afters
		// are still logged in the same order.
		second.skip = true;
		channel.writeInbound(packet(type, "skip"));
		assertTrue(RecordingLogic.CALLS.isEmpty());
		assertEquals(expected, log);
	}

	/**
	 * Checks that only the written bytes are read, that every inbound buffer is released even when
	 * it is too short for a type, and that closing the channel hands the same wrapper to
	 * unregister listeners.
	 */
	@ParameterizedTest
	@MethodSource("handlers")
	void readsOnlyWrittenBytesReleasesEveryBufferAndTellsUnregisterListeners(ServerPlugin plugin, Supplier<ChannelHandler> handler, int type) throws Exception {
		plugin.addLogic(type, new RecordingLogic());
		BlockingQueue<NettyClientChannel> registered = new LinkedBlockingQueue<>();
		BlockingQueue<NettyClientChannel> unregistered = new LinkedBlockingQueue<>();
		plugin.addListener(EventTypes.CHANNEL_REGISTERED, new EventListener[] { registered::add });
		plugin.addListener(EventTypes.CHANNEL_UNREGISTERED, new EventListener[] { unregistered::add });
		EmbeddedChannel channel = new EmbeddedChannel(handler.get()) {
			protected SocketAddress remoteAddress0() {
				return new InetSocketAddress("127.0.0.1", 1);
			}
		};

		// a buffer with room to spare past its written bytes
		ByteBuf roomy = Unpooled.buffer(64).writeInt(type).writeBytes("roomy".getBytes());
		// roomy has capacity 64 but only 9 written bytes, 4 for the type and 5 for the payload;
		// the logic must see exactly "roomy" and none of the unused capacity.
		channel.writeInbound(roomy);
		assertEquals("roomy", RecordingLogic.CALLS.poll().payload());
		// A reference count of 0 means the handler released the buffer after dispatching it.
		assertEquals(0, roomy.refCnt());

		// too short to hold a type: dropped, and released all the same
		ByteBuf tooShort = Unpooled.buffer(2).writeShort(1);
		// Two written bytes are fewer than the 4 a type needs.
		channel.writeInbound(tooShort);
		assertEquals(0, tooShort.refCnt());

		NettyClientChannel connection = registered.poll();
		// close leaves deregistration as a pending task on the embedded loop; runPendingTasks runs
		// it so the unregister listener has fired before the poll.
		channel.close();
		channel.runPendingTasks();
		assertSame(connection, unregistered.poll());
	}
}
