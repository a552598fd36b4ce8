package com.cytatec;

import static org.junit.jupiter.api.Assertions.fail;

import com.cytatec.channel.NettyClientChannel;
import com.cytatec.interceptor.ExecuteLogicInterceptor;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Wire format and waiting helpers shared by the tests. */
public final class TestSupport {

	public record Frame(int type, byte[] payload) {
	}

	/**
	 * The port is free only when this returns; another bind may take it before the caller does.
	 */
	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** 2-byte length, 4-byte type, payload. */
	public static void writeFrame(Socket s, int type, byte[] payload) throws IOException {
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		// writeShort keeps the low 16 bits, so payloads over 65531 bytes wrap.
		out.writeShort(payload.length + 4);
		out.writeInt(type);
		out.write(payload);
		out.flush();
	}

	public static Frame readFrame(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		int length = in.readUnsignedShort();
		int type = in.readInt();
		// A length under 4 makes the array size negative and the read throws.
		byte[] payload = new byte[length - 4];
		in.readFully(payload);
		return new Frame(type, payload);
	}

	/** Reads frames until one of the given type arrives (heartbeats may come between). */
	public static Frame readFrame(Socket s, int type) throws IOException {
		Frame f;
		do {
			f = readFrame(s);
		} while (f.type() != type);
		return f;
	}

	/** Connects once the server is listening; the socket times out reads after 10 s. */
	public static Socket connect(int port) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			try {
				Socket s = new Socket("127.0.0.1", port);
				s.setSoTimeout(10000);
				return s;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	/**
	 * Polls every 50 ms for up to 15 s; fail throws, which ends the loop.
	 */
	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/** Runs a blocking start call in a daemon thread. */
	public static Thread background(Callable<?> start) {
		Thread t = new Thread(() -> {
			try {
				start.call();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** Sends the upgrade request for /websocket; returns the answer's status line. */
	public static String upgrade(Socket s) throws IOException {
		s.getOutputStream().write(("GET /websocket HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
				+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes());
		return readHttpHead(s);
	}

	/** Reads an HTTP head up to its blank line; returns the status line. */
	public static String readHttpHead(Socket s) throws IOException {
		InputStream in = s.getInputStream();
		StringBuilder head = new StringBuilder();
		while (head.indexOf("\r\n\r\n") < 0) {
			int b = in.read();
			if (b < 0)
				break;
			head.append((char) b);
		}
		// If the stream ends before any CRLF, indexOf gives -1 and substring throws.
		return head.substring(0, head.indexOf("\r\n"));
	}

	/** A client frame (masked, with a zero mask) of under 126 bytes. */
	public static void writeWsFrame(Socket s, int opcode, byte[] payload) throws IOException {
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		// 0x80 sets FIN; a text frame gives 0x81.
		out.writeByte(0x80 | opcode);
		// The mask bit plus the length, so a length of 126 or more would spill into the mask bit;
		// 3 bytes give 0x83.
		out.writeByte(0x80 | payload.length);
		// A zero mask leaves the payload bytes unchanged.
		out.writeInt(0);
		out.write(payload);
		out.flush();
	}

	/** A server frame: its opcode as the type, and its payload. */
	public static Frame readWsFrame(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		// The low 4 bits are the opcode; the FIN and reserved bits are dropped.
		int opcode = in.readUnsignedByte() & 0x0f;
		// Server frames carry no mask, so only the mask bit is stripped; the 8-byte length form
		// (127) is not read.
		int length = in.readUnsignedByte() & 0x7f;
		if (length == 126)
			length = in.readUnsignedShort();
		byte[] payload = new byte[length];
		in.readFully(payload);
		return new Frame(opcode, payload);
	}

	/** The server-side context of a real loopback connection, and the client's socket. */
	public record Connection(ChannelHandlerContext ctx, Socket socket) {
	}

	public static Connection connection() throws Exception {
		CompletableFuture<ChannelHandlerContext> ctx = new CompletableFuture<>();
		ServerBootstrap b = new ServerBootstrap().group(new NioEventLoopGroup(1)).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInboundHandlerAdapter() {
					public void channelActive(ChannelHandlerContext c) {
						ctx.complete(c);
					}
				});
		int port = ((InetSocketAddress) b.bind(0).sync().channel().localAddress()).getPort();
		Socket socket = connect(port);
		// Waits up to 10 s for the server side to see the connection become active.
		return new Connection(ctx.get(10, TimeUnit.SECONDS), socket);
	}

	public static ResourceBundle bundle(String properties) throws IOException {
		return new PropertyResourceBundle(new StringReader(properties));
	}

	/** Logs each call as "name:before:TYPE", "name:after"; skips the logic while skip is set. */
	public static class RecordingInterceptor implements ExecuteLogicInterceptor {
		private final String name;
		private final List<String> log;
		/**
		 * Volatile, so values set on one thread are seen on another.
		 */
		public volatile boolean skip;
		public volatile NettyClientChannel channel;

		public RecordingInterceptor(String name, List<String> log) {
			this.name = name;
			this.log = log;
		}

		public void before(int packet_type, NettyClientChannel channel) {
			this.channel = channel;
			log.add(name + ":before:" + packet_type);
		}

		public void before(String packet_name, NettyClientChannel channel) {
			this.channel = channel;
			log.add(name + ":before:" + packet_name);
		}

		public void after(NettyClientChannel channel) {
			log.add(name + ":after");
		}

		public boolean getSkipExecuteLogic() {
			return skip;
		}
	}
}
