/*
 * Wraps one Netty ChannelHandlerContext so server logic can send data and keep per-connection
 * state. Outgoing data goes out as raw bytes, as packets prefixed with a 4-byte type, or as
 * WebSocket text frames. A concurrent map stores named objects for the connection's lifetime, and
 * close empties it before closing the context. Two wrappers are treated as equal when they hold
 * the same context. The hash ID comes from the context's string form, matching how
 * NettyServerHandler logs connections and finds them again.
 */
package com.cytatec.netty.server.channel.impl;

import com.cytatec.channel.NettyClientChannel;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.util.AttributeKey;
import io.netty.util.internal.chmv8.ConcurrentHashMapV8;

import java.net.InetSocketAddress;

public class NettyServerChannel implements NettyClientChannel {

	private ChannelHandlerContext ctx = null;
	/**
	 * Attribute under which NettyServerHandler attaches this wrapper to the context when the
	 * channel registers.
	 */
	public static final AttributeKey<NettyClientChannel> CLIENT = AttributeKey
			.valueOf("client");

	@Override
	public Integer getHashCode() {
		try {
			if (ctx != null)
				return ctx.toString().hashCode();
		} catch (Exception ex) {
			System.out
					.println("[NettyGameServerChannel] getHashCode failed:"
							+ ex.getMessage());
		}
		return -1;
	}

	public String getHashString() {
		if (ctx != null)
			return ctx.toString();
		return "N/A";
	}

	/**
	 * Per-connection store with initial capacity 64; put never stores null, so a null from get
	 * means the key is absent.
	 */
	private final ConcurrentHashMapV8<String, Object> KEYMAP = new ConcurrentHashMapV8<String, Object>(
			64);

	/**
	 * Construct a new NettyServerChannel.
	 */
	public NettyServerChannel(ChannelHandlerContext ctx) {
		this.ctx = ctx;
	}

	/**
	 * Sends the bytes unframed, in a buffer sized exactly to the array.
	 */
	public void write(byte[] byte_data) {
		ByteBuf out_buf = Unpooled.buffer(byte_data.length);
		out_buf.writeBytes(byte_data);
		ctx.writeAndFlush(out_buf);
	}

	@Override
	public void write(int packet_type, byte[] packet_data) {
		// Layout is a big-endian int type followed by the payload, matching what
		// NettyServerHandler.channelRead parses; type 7 with 3 payload bytes gives a 7-byte
		// buffer.
		ByteBuf out_buf = Unpooled.buffer(packet_data.length + 4);
		out_buf.writeInt(packet_type);
		out_buf.writeBytes(packet_data);
		ctx.writeAndFlush(out_buf);
	}

	public void Writability(int packet_type, byte[] packet_data) {
		ByteBuf out_buf = Unpooled.buffer(packet_data.length + 4);
		out_buf.writeInt(packet_type);
		out_buf.writeBytes(packet_data);
		// The write path releases the buffer once it is written.
		ctx.writeAndFlush(out_buf);
	}

	public void writeJSON(String json_text) {
		try {
			// Uses write, not writeAndFlush, so the frame stays queued until a later flush such as
			// the one in channelReadComplete; any exception is dropped.
			ctx.channel().write(new TextWebSocketFrame(json_text));
		} catch (Exception ex) {
		}
	}

	@Override
	public void close() {
		// Stored objects are dropped before the context closes, so nothing stays reachable through
		// this wrapper afterwards.
		ClearKeyMap();
		ctx.close();
	}

	/**
	 * 建立KEY-OBJ映射
	 */
	public <T> void put(String key_name, T value_obj) {

		// A null or empty key, or a null value, is ignored without error.
		if ((key_name == null) || (key_name.equals(""))
				|| (value_obj == null)) {
			return;
		}

		// Removing the old entry first lets the new value replace any earlier value under the same
		// key.
		if (KEYMAP.containsKey(key_name)) {
			KEYMAP.remove(key_name);
		}

		KEYMAP.put(key_name, value_obj);
	}

	/**
	 * 根據key名稱取得Obj
	 * 
	 * @param key_name
	 * @return
	 */
	public <T> T get(String key_name) {
		return get(key_name, false);
	}

	/**
	 * 取出後移除KeyMap
	 * 
	 * @param key_name
	 * @return
	 */
	public <T> T getAndRemove(String key_name) {
		return get(key_name, true);
	}

	private <T> T get(String key_name, boolean if_remove) {

		// Shared by get and getAndRemove; the entry is removed only when a non-null value was
		// found. The cast is unchecked, so a wrong T surfaces as ClassCastException where the
		// caller assigns it.
		if ((key_name == null) || (key_name.equals(""))) {
			return null;
		}

		Object value = KEYMAP.get(key_name);

		if (value == null) {
			return null;
		}

		// 移除KEYOBJ
		if (if_remove) {
			KEYMAP.remove(key_name);
		}
		return (T) value;
	}

	/**
	 * 判斷是否存在Key_Name,只判斷KeyName
	 */
	public boolean ContainsKey(String key) {

		return KEYMAP.containsKey(key);
	}

	/**
	 * 判斷是否存在Value_Obj
	 * 
	 * @param value_obj
	 * @return
	 */
	public <T> boolean ContainsObject(String key, T value_obj) {

		// Stored values are never null, so calling equals on the stored value is sound; a missing
		// key gives false.
		if (KEYMAP.containsKey(key)) {
			return KEYMAP.get(key).equals(value_obj);
		}

		return false;
	}

	public <T> T getContainsObject(String key, T value_obj) {

		if (KEYMAP.containsKey(key)) {
			Object rtn = KEYMAP.get(key);

			if (rtn == null) {
				return null;
			}

			// Returns the value only when its class equals the class of value_obj.
			if (rtn.getClass().equals(value_obj.getClass())) {
				return (T) rtn;
			}
		}

		return null;
	}

	/**
	 * 清除KEYMAP
	 */
	public void ClearKeyMap() {
		KEYMAP.clear();
	}

	public ChannelHandlerContext getContext() {
		return ctx;
	}

	public String getIP() {
		InetSocketAddress address = (InetSocketAddress) ctx.channel()
				.remoteAddress();
		return address.getAddress().getHostAddress();
	}

	/**
	 * 判斷兩個Channel是否相同
	 * 
	 * @param channel
	 *            Socket Channel
	 * @return
	 */
	public boolean equals(NettyClientChannel channel) {
		// The argument must be a NettyServerChannel; equality is reference identity of the wrapped
		// contexts.
		NettyServerChannel server_channel = (NettyServerChannel) channel;
		if (this.ctx == server_channel.getContext()) {
			return true;
		} else
			return false;
	}

	public String test() {

		return "Hello World!!";
	}

}
