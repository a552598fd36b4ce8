/*
 * Netty inbound handler that turns each packet into a call on a server logic object. When a
 * channel registers, a NettyServerChannel wrapper is stored both in a static map keyed by context
 * and in the context's CLIENT attribute. Each read splits off a 4-byte packet type, makes a new
 * logic instance through LogicManage, and runs it on the payload. Interceptors run before and
 * after the logic, and a BEFORE interceptor can cancel it. Lifecycle events fan out to the
 * listeners configured in the static listener_list. These static lists are public and null until
 * assigned elsewhere, and a null list means that stage is skipped.
 */
package com.cytatec.netty.server.plugin.impl;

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

public class NettyServerHandler extends ChannelInboundHandlerAdapter {

	
	/**
	 * Maps each event type to the listeners called for it, in array order; the map is shared by
	 * every handler instance.
	 */
	public static ConcurrentHashMapV8<EventTypes, EventListener[]> listener_list = null;
	public static CopyOnWriteArrayList<String> ip_WhiteList = null;
	public static CopyOnWriteArrayList<String> ip_BlackList = null;
	/**
	 * Order matters: BEFORE calls run front to back and AFTER calls run back to front.
	 */
	public static CopyOnWriteArrayList<ExecuteLogicInterceptor> interceptor_list = null;
	/**
	 * Static, so it holds wrappers for every connection on all handler instances; initial capacity
	 * 16384.
	 */
	private static ConcurrentHashMapV8<ChannelHandlerContext, NettyClientChannel> channelMap = new ConcurrentHashMapV8<ChannelHandlerContext, NettyClientChannel>(
			16384);

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		try {
			if ((ctx == null) || (msg == null)) {
				return;
			}

			// A message that is not a ByteBuf throws ClassCastException here, which the outer
			// catch logs.
			ByteBuf buff = (ByteBuf) msg;
			// The retain is paired with the buff.release below, and the ReferenceCountUtil.release
			// then drops the original reference; both run in the finally, even when a read throws.
			buff.retain();
			int packet_type;
			byte[] read_data;
			try {
				// 取出PacketType
				packet_type = buff.readInt();//長度4個byte

				LogManage.PrintDebug("[NettyServerHandler].[channelRead]"
						+ " packet_type: " + packet_type
						+ " , Channel ID:" + getHashCode(ctx)
						+ " , Packet Capacity:" + buff.capacity());

				// The payload is every readable byte after the 4-byte type; a buffer shorter than
				// 4 bytes makes readInt throw, which is caught below.
				read_data = new byte[buff.readableBytes()];
				// Copies the remainder one byte at a time; a 10-byte buffer yields its type and a
				// 6-byte payload.
				for (int i = 0; i < read_data.length; ++i) {
					read_data[i] = buff.readByte();
				}
			} finally {
				buff.release();
				ReferenceCountUtil.release(msg);
			}

			// Only logs; it does not return, so the lookup below still runs.
			if (!LogicManage.logicContains(packet_type)) {
				LogManage.PrintError("[NettyServerHandler].[channelRead]"
						+ " Channel ID:" + getHashCode(ctx)
						+ ", Logic not found Type:" + packet_type
						+ ", please check if adding game logic using addLogic() before server start");
			}

			// 根據packet_type取出執行Class實體Logic物件
			CommonLogic game_logic = LogicManage.getExecuteLogic(packet_type).newInstance();

			// A new logic object is created for each packet, so logic instances hold no state
			// between packets.
			if (game_logic != null) {

				LogManage.PrintInfo("[NettyServerHandler].[channelRead]"
						+ " Logic Name = "
						+ game_logic.getLogicName()
						+ " , Channel ID:" + getHashCode(ctx));

				// True when any interceptor asks to skip; the AFTER pass below runs either way.
				boolean skipExecuteLogic = triggerLogicExecuteInterceptor(ExecuteLogicInterceptorState.BEFORE, packet_type, ctx);
				
				if (!skipExecuteLogic) {
					LogManage.PrintWarring("[NettyServerHandler].[channelRead]"
							+ " !skipExecuteLogic Logic Type:"
							+ packet_type
							+ "  , Channel ID:" + getHashCode(ctx)
							+ " ,Capacity:" + (read_data.length + 4)
							+ " ,Protobuf Data:" + read_data.length);
					// The wrapper comes from channelMap, so it is null if this context never went
					// through channelRegistered.
					game_logic.executeLogic(read_data, getChannel(ctx));
				}
				triggerLogicExecuteInterceptor(ExecuteLogicInterceptorState.AFTER, packet_type, ctx);

			} else {
				LogManage.PrintError("[NettyServerHandler].[channelRead]"
						+ " packet_type: " + packet_type
						+ " ,CommonLogic is NULL ,麻煩查明 Logic newInstance() 未被實作....Failure!!!");
			}
			game_logic = null;
			read_data = null;
		} catch (Exception e) {
			// Catching here keeps one bad packet from reaching exceptionCaught, so the connection
			// stays open.
			e.printStackTrace();
			LogManage.PrintError("[NettyServerHandler].[channelRead]"
					+ " error!! Msg=" + e.getMessage());
		}
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		LogManage.PrintInfo("**********  Channel Active !! Channel HashCode:" + ctx.toString().hashCode());
		// Active, inactive and writability events only notify listeners; the wrapper map is not
		// touched.
		if (ctx != null)
			triggerListener(EventTypes.CHANNEL_ACTIVE, ctx);
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		LogManage.PrintInfo("**********  Channel Inactive !! Channel HashCode:" + ctx.toString().hashCode());
		if (ctx != null)
			triggerListener(EventTypes.CHANNEL_INACTIVE, ctx);
	}

	@Override
	public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
		LogManage.PrintInfo("**********  Channel Registered !! Channel HashCode:" + ctx.toString().hashCode());

		if (ctx != null) {
			// The wrapper is created before the listeners run, so CHANNEL_REGISTERED listeners
			// receive it.
			addChannel(ctx);
			triggerListener(EventTypes.CHANNEL_REGISTERED, ctx);
		}
	}

	@Override
	public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
		LogManage.PrintInfo("**********  Channel Unregistered !! Channel HashCode:" + ctx.toString().hashCode());

		if (ctx != null) {
			// Listeners run before the wrapper is removed, so they still get the channel.
			triggerListener(EventTypes.CHANNEL_UNREGISTERED, ctx);
			removeChannel(ctx);
		}
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		LogManage.PrintInfo("**********  Channel Read Complete !! Channel HashCode:" + ctx.toString().hashCode());
		if (ctx != null) {
			// Flushes writes queued without a flush, such as writeJSON frames, once the read batch
			// ends.
			ctx.flush();
			triggerListener(EventTypes.CHANNEL_READ_COMPLETE, ctx);
		}
	}

	@Override
	public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
		LogManage.PrintInfo("**********  Channel Writability Changed !! Channel HashCode:" + ctx.toString().hashCode());
		if (ctx != null)
			triggerListener(EventTypes.CHANNEL_WRITABILITY_CHANGED, ctx);
	}

	/**
	 * 觸發Listener
	 */
	private static void triggerListener(EventTypes event_type, ChannelHandlerContext ctx) {
		try {

			if (ctx == null) {
				return;
			}

			if (listener_list == null) {
				return;
			}

			if (listener_list.get(event_type) == null) {
				return;
			}

			EventListener[] listeners = listener_list.get(event_type);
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
			LogManage.PrintError("[triggerListener]"
					+ " error!! Msg=" + e.getMessage());
		}
	}

	/**
	 * 觸發探針
	 * 
	 * @return 是否停止執行Logic
	 */
	private static boolean triggerLogicExecuteInterceptor(ExecuteLogicInterceptorState state, int packet_type, ChannelHandlerContext ctx) {
		try {

			boolean skipExecuteLogic = false;

			if (interceptor_list == null) {
				return skipExecuteLogic;
			}

			if (ctx == null) {
				return skipExecuteLogic;
			}

			switch (state) {
				case BEFORE: {
					for (ExecuteLogicInterceptor interceptor : interceptor_list) {
						interceptor.before(packet_type, getChannel(ctx));
						skipExecuteLogic |= interceptor.getSkipExecuteLogic();
					}
				}
					break;
				case AFTER: {
					// AFTER 以相反順序通知探針
					ListIterator<ExecuteLogicInterceptor> it = interceptor_list.listIterator(interceptor_list.size());
					while (it.hasPrevious())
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
			LogManage.PrintError("[triggerLogicExecuteInterceptor]"
					+ " error!! Msg=" + e.getMessage());
		}
		return false;
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		try {
			LogManage.PrintError("Exception : " + cause.getMessage());

			if (ctx != null)//異常後關閉連線
				ctx.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			LogManage.PrintError("[exceptionCaught]"
					+ " error!! Msg=" + ex.getMessage());

			if (ctx != null)//異常後關閉連線
				ctx.close();
		}
	}
	
	/**
	 * 新增Channel
	 * @param ctx
	 */
	private void addChannel(ChannelHandlerContext ctx) {
		// Re-registering the same context replaces its wrapper. If setup fails, the connection is
		// closed rather than left without one.
		try {
			if (ctx == null) {
				return;
			}
			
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
			LogManage.PrintError("[addChannel]"
					+ " error!! Msg=" + e.getMessage());
			if (ctx != null) {// 異常後關閉連線
				ctx.close();
			}
		}
	}

	/**
	 * 取得Channel by Netty的ChannelHandlerContext
	 * @param ctx
	 * @return
	 */
	private static NettyClientChannel getChannel(ChannelHandlerContext ctx) {
		// Returns null for a context that is not registered or has already been removed.
		try {
			if (ctx == null) 
				return null;
			
			return channelMap.get(ctx);
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("[getChannel]"
					+ " error!! Msg=" + e.getMessage());
		}
		return null;
	}
	
	/**
	 * 由HashID取得Channel,Channel ID
	 * @param hashId
	 * @return
	 */
	public NettyClientChannel getChannelByHashID(int hashId) {
		// Linear scan over all connections, comparing each wrapper's hash of its context string;
		// if two contexts hash alike, whichever entry the iteration reaches first is returned.
		try {
			if (channelMap.size() >= 1) {
				Set<Map.Entry<ChannelHandlerContext, NettyClientChannel>> entSet = channelMap.entrySet();// 获得map的Set视图以进行单独操作
				for (Map.Entry<ChannelHandlerContext, NettyClientChannel> eEntry : entSet) {
					if ((eEntry.getValue() != null) 
							&& (eEntry.getValue().getHashCode() == hashId)) {
						return eEntry.getValue();
					}
				}
			}

			return null;
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("[getChannelByHashID]"
					+ " error!! Msg=" + e.getMessage());
			return null;
		}
	}

	/**
	 * 移除Channel
	 * @param ctx
	 */
	private void removeChannel(ChannelHandlerContext ctx) {
		// Called after the unregistered listeners have run, as channelUnregistered orders it.
		try {
			if (ctx == null) {
				return;
			}

			channelMap.remove(ctx);
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("[removeChannel]"
					+ " error!! Msg=" + e.getMessage());

			if (ctx != null) {// 異常後關閉連線
				ctx.close();
			}
		}
	}

	/**
	 * 取的Channel數量
	 * 
	 * @return
	 */
	public static int channelSize() {
		// Counts the wrappers currently in channelMap, across all handler instances.
		return channelMap.size();
	}

	/**
	 * Method_Description.:取得連線HashCode
	 * @param ctx
	 * @return
	 */
	public static int getHashCode(ChannelHandlerContext ctx){
		// Uses the same ctx.toString().hashCode() as NettyServerChannel.getHashCode, so IDs in
		// these logs work with getChannelByHashID; -1 means no context or a failure. Each call
		// also writes an info log line.
		try {
			if (ctx == null) {
				return -1;
			}
			
			LogManage.PrintInfo("[getHashCode]" +
					" getHashCode HashCode:" + ctx.toString().hashCode()
					+ " ...Success!!!");
			
			return ctx.toString().hashCode();
		} catch (Exception ex) {
			LogManage.PrintError("getHashCode failed:" + ex.getMessage());
		}
		return -1;
	}
	
	
}
