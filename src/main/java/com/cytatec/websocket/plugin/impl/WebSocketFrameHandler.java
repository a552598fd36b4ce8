/*
 * Netty inbound handler that reads each inbound buffer as a 4-byte packet type followed by a
 * payload, runs the logic registered for that type through LogicManage, and wraps the run in
 * before/after interceptor calls. A static map from ChannelHandlerContext to NettyClientChannel is
 * filled on registration and emptied on unregistration. Listener dispatch, interceptors and logic
 * execution all read the channel from that map, so they get null for a context that was never
 * registered. Lifecycle events are forwarded to listeners looked up by event type.
 */
package com.cytatec.websocket.plugin.impl;

import com.cytatec.channel.NettyClientChannel;
import com.cytatec.interceptor.ExecuteLogicInterceptor;
import com.cytatec.interceptor.ExecuteLogicInterceptor.ExecuteLogicInterceptorState;
import com.cytatec.netty.server.channel.impl.NettyServerChannel;
import com.cytatec.netty.util.LogManage;
import com.cytatec.netty.util.LogicManage;
import com.cytatec.server.event.EventListener;
import com.cytatec.server.event.EventTypes;
import com.cytatec.server.logic.CommonLogic;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.internal.chmv8.ConcurrentHashMapV8;

import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebSocketFrameHandler extends ChannelInboundHandlerAdapter {

	public static ConcurrentHashMapV8<EventTypes, EventListener[]> listener_list = null;
	public static CopyOnWriteArrayList<String> ip_WhiteList = null;
	public static CopyOnWriteArrayList<String> ip_BlackList = null;
	public static CopyOnWriteArrayList<ExecuteLogicInterceptor> interceptor_list = null;

	/**
	 * Static, so every handler instance shares one map, created with an initial capacity of 16384.
	 * Entries are added in addChannel and removed in removeChannel.
	 */
	private static ConcurrentHashMapV8<ChannelHandlerContext, NettyClientChannel> channelMap = new ConcurrentHashMapV8<ChannelHandlerContext, NettyClientChannel>(16384);

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		try {
			if ((ctx == null) || (msg == null))
				return;

			// A msg that is not a ByteBuf throws ClassCastException here; the outer catch logs it
			// and the packet is dropped.
			ByteBuf buff = (ByteBuf) msg;
			// Reference count trace: 1 on arrival, 2 after retain, then the two releases in
			// finally bring it to 0. The handler consumes the message and does not pass it down
			// the pipeline.
			buff.retain();
			int packet_type;
			byte[] read_data;
			try {
				// the first 4 bytes hold the packet type, the rest is the payload
				packet_type = buff.readInt();
				LogManage.PrintDebug("[NettyServerHandler].[channelRead] packet_type: " + packet_type + " , Channel ID:" + WebSocketFrameHandler.getHashCode(ctx) + " , Packet Capacity:" + buff.capacity());

				// The payload is every readable byte after the 4-byte type.
				read_data = new byte[buff.readableBytes()];
				for (int i = 0; i < read_data.length; i++) {
					read_data[i] = buff.readByte();
				}
			} finally {
				// released even when a read throws
				buff.release();
				ReferenceCountUtil.release(msg);
			}

			// Only logs; control still continues to the lookup below.
			if (!LogicManage.logicContains(packet_type)) {
				LogManage.PrintError("[NettyServerHandler].[channelRead] Channel ID:" + WebSocketFrameHandler.getHashCode(ctx) + ", Logic not found Type:" + packet_type + ", please check if adding game logic using addLogic() before server start");
			}

			// A null instance takes the else branch, which logs and skips both interceptor passes.
			CommonLogic game_logic = LogicManage.getExecuteLogic(packet_type).newInstance();
			if (game_logic != null) {
				LogManage.PrintInfo("[NettyServerHandler].[channelRead] Logic Name = " + game_logic.getLogicName() + " , Channel ID:" + WebSocketFrameHandler.getHashCode(ctx));

				// Any BEFORE interceptor asking to skip suppresses executeLogic. The AFTER pass
				// below still runs in either case.
				boolean skipExecuteLogic = triggerLogicExecuteInterceptor(ExecuteLogicInterceptorState.BEFORE, packet_type, ctx);
				if (!skipExecuteLogic) {
					// The logged capacity adds back the 4 type bytes, so a 6-byte payload logs 10.
					LogManage.PrintWarring("[NettyServerHandler].[channelRead] !skipExecuteLogic Logic Type:" + packet_type + "  , Channel ID:" + WebSocketFrameHandler.getHashCode(ctx) + " ,Capacity:" + (read_data.length + 4) + " ,Protobuf Data:" + read_data.length);
					game_logic.executeLogic(read_data, getChannel(ctx));
				}
				triggerLogicExecuteInterceptor(ExecuteLogicInterceptorState.AFTER, packet_type, ctx);
			} else {
				LogManage.PrintError("[NettyServerHandler].[channelRead] packet_type: " + packet_type + " ,CommonLogic is NULL ,麻煩查明 Logic newInstance() 未被實作....Failure!!!");
			}

			game_logic = null;
			read_data = null;
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("[NettyServerHandler].[channelRead] error!! Msg=" + e.getMessage());
		}
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		// The logged hash is the same value getHashCode returns for this context.
		LogManage.PrintInfo("**********  Channel Active !! Channel HashCode:" + ctx.toString().hashCode());
		if (ctx != null) {
			triggerListener(EventTypes.CHANNEL_ACTIVE, ctx);
		}
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		LogManage.PrintInfo("**********  Channel Inactive !! Channel HashCode:" + ctx.toString().hashCode());
		if (ctx != null) {
			triggerListener(EventTypes.CHANNEL_INACTIVE, ctx);
		}
	}

	@Override
	public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
		LogManage.PrintInfo("**********  Channel Registered !! Channel HashCode:" + ctx.toString().hashCode());
		if (ctx != null) {
			// The channel is mapped before listeners run, so they can find it through getChannel.
			addChannel(ctx);
			triggerListener(EventTypes.CHANNEL_REGISTERED, ctx);
		}
	}

	@Override
	public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
		LogManage.PrintInfo("**********  Channel Unregistered !! Channel HashCode:" + ctx.toString().hashCode());
		if (ctx != null) {
			// The entry is dropped after CHANNEL_UNREGISTERED listeners run, so getChannel still
			// finds the channel for them.
			triggerListener(EventTypes.CHANNEL_UNREGISTERED, ctx);
			removeChannel(ctx);
		}
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		LogManage.PrintInfo("**********  Channel Read Complete !! Channel HashCode:" + ctx.toString().hashCode());
		if (ctx != null) {
			// Pending outbound writes are flushed before CHANNEL_READ_COMPLETE listeners are
			// notified.
			ctx.flush();
			triggerListener(EventTypes.CHANNEL_READ_COMPLETE, ctx);
		}
	}

	@Override
	public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
		LogManage.PrintInfo("**********  Channel Writability Changed !! Channel HashCode:" + ctx.toString().hashCode());
		if (ctx != null) {
			triggerListener(EventTypes.CHANNEL_WRITABILITY_CHANGED, ctx);
		}
	}

	/**
	 * Reads the listener table from HttpSocketHandler. A missing table or missing entry for the
	 * event means nothing is notified. A listener is skipped when the context has no mapped
	 * channel. An exception from one listener ends the loop, so the remaining listeners are not
	 * notified.
	 */
	private static void triggerListener(EventTypes event_type, ChannelHandlerContext ctx) {
		try {
			if (ctx == null)
				return;

			if (HttpSocketHandler.listener_list == null)
				return;

			if (HttpSocketHandler.listener_list.get(event_type) == null)
				return;

			EventListener[] listeners = HttpSocketHandler.listener_list.get(event_type);
			if (listeners != null) {
				for (EventListener el : listeners) {
					NettyClientChannel channel = getChannel(ctx);
					if (channel != null) {
						el.notify(channel);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("[triggerListener] error!! Msg=" + e.getMessage());
		}
	}

	/**
	 * Returns true only when at least one BEFORE interceptor set its skip flag. AFTER, a missing
	 * interceptor list, a null context, and any exception all return false, which lets the logic
	 * run.
	 */
	private static boolean triggerLogicExecuteInterceptor(ExecuteLogicInterceptorState state, int packet_type, ChannelHandlerContext ctx) {
		try {
			boolean skipExecuteLogic = false;

			if (HttpSocketHandler.interceptor_list == null)
				return skipExecuteLogic;

			if (ctx == null)
				return skipExecuteLogic;

			switch (state) {
				case BEFORE:
					for (ExecuteLogicInterceptor interceptor : HttpSocketHandler.interceptor_list) {
						interceptor.before(packet_type, getChannel(ctx));
						// Flags are ORed: interceptors reporting false, true, false give true.
						skipExecuteLogic |= interceptor.getSkipExecuteLogic();
					}
					break;
				case AFTER:
					// interceptors are unwound in reverse order
					ListIterator<ExecuteLogicInterceptor> it = HttpSocketHandler.interceptor_list.listIterator(HttpSocketHandler.interceptor_list.size());
					while (it.hasPrevious()) {
						it.previous().after(getChannel(ctx));
					}
					break;
				default:
					LogManage.PrintWarring("Not Find State Warring!!");
					break;
			}
			return skipExecuteLogic;
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("[triggerLogicExecuteInterceptor] error!! Msg=" + e.getMessage());
			return false;
		}
	}

	/**
	 * Any exception reaching this handler closes the channel, which leads to the inactive and
	 * unregistered callbacks.
	 */
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		try {
			LogManage.PrintError("Exception : " + cause.getMessage());
			if (ctx != null)
				ctx.close();
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("[exceptionCaught] error!! Msg=" + e.getMessage());
			if (ctx != null)
				ctx.close();
		}
	}

	/**
	 * Replaces any existing entry for this context with a new NettyServerChannel, stored both in
	 * the context's CLIENT attribute and in the map. If construction fails, the channel is closed.
	 */
	private void addChannel(ChannelHandlerContext ctx) {
		try {
			if (ctx == null)
				return;

			if (channelMap.containsKey(ctx)) {
				channelMap.remove(ctx);
			}
			NettyClientChannel channel = new NettyServerChannel(ctx);
			if (channel != null) {
				ctx.attr(NettyServerChannel.CLIENT).set(channel);
				channelMap.put(ctx, channel);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("[addChannel] error!! Msg=" + e.getMessage());
			if (ctx != null)
				ctx.close();
		}
	}

	private static NettyClientChannel getChannel(ChannelHandlerContext ctx) {
		try {
			if (ctx == null)
				return null;

			return channelMap.get(ctx);
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("[getChannel] error!! Msg=" + e.getMessage());
			return null;
		}
	}

	/**
	 * Linear scan of the map that returns the first channel whose getHashCode equals hashId, or
	 * null if none matches or the map is empty.
	 */
	public NettyClientChannel getChannelByHashID(int hashId) {
		try {
			if (channelMap.size() >= 1) {
				Set<Map.Entry<ChannelHandlerContext, NettyClientChannel>> entSet = channelMap.entrySet();
				for (Map.Entry<ChannelHandlerContext, NettyClientChannel> eEntry : entSet) {
					if (eEntry.getValue() != null) {
						if (eEntry.getValue().getHashCode().intValue() == hashId) {
							return eEntry.getValue();
						}
					}
				}
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("[getChannelByHashID] error!! Msg=" + e.getMessage());
			return null;
		}
	}

	/**
	 * If removal throws, the channel is closed.
	 */
	private void removeChannel(ChannelHandlerContext ctx) {
		try {
			if (ctx == null)
				return;

			channelMap.remove(ctx);
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("[removeChannel] error!! Msg=" + e.getMessage());
			if (ctx != null)
				ctx.close();
		}
	}

	/**
	 * Number of currently mapped contexts.
	 */
	public static int channelSize() {
		return channelMap.size();
	}

	/**
	 * Hash of the context's string form. Returns -1 for a null context or on failure. Every
	 * successful call also writes an info log line.
	 */
	public static int getHashCode(ChannelHandlerContext ctx) {
		try {
			if (ctx == null)
				return -1;

			LogManage.PrintInfo("[getHashCode] getHashCode HashCode:" + ctx.toString().hashCode() + " ...Success!!!");
			return ctx.toString().hashCode();
		} catch (Exception ex) {
			LogManage.PrintError("getHashCode failed:" + ex.getMessage());
			return -1;
		}
	}
}
