/*
 * Accepts many client connections through Netty, keeps every registered connection in static
 * collections shared by all handler instances, and dispatches each inbound packet by its leading
 * 4-byte type to a logic class looked up in LogicManage, wrapped by interceptors. Registration
 * adds the context to channelMap and channelComparison, activation checks the remote IP against
 * the black and white lists, and unregistration or an exception removes it again. Listeners kept
 * per EventTypes are notified at each lifecycle step with the stored NettyClientChannel. One
 * static heartbeat task writes a type-0 packet every 5 seconds; it is started on registration or
 * on the first type-0 packet and cancelled when any channel unregisters or fails.
 */
package com.cytatec.server.plugin.impl;

import com.cytatec.channel.NettyClientChannel;
import com.cytatec.interceptor.ExecuteLogicInterceptor;
import com.cytatec.netty.server.channel.impl.NettyServerChannel;
import com.cytatec.netty.util.HeartBeatTaskProtos;
import com.cytatec.netty.util.LogManage;
import com.cytatec.netty.util.LogicManage;
import com.cytatec.server.event.EventListener;
import com.cytatec.server.event.EventTypes;
import com.cytatec.server.logic.CommonLogic;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.ScheduledFuture;
import io.netty.util.internal.chmv8.ConcurrentHashMapV8;

import java.net.InetSocketAddress;
import java.util.ListIterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class PrivateMultiClientHandler extends ChannelInboundHandlerAdapter {
	// 事件節點設置清單
	public static ConcurrentHashMap<EventTypes, EventListener[]> listener_list = null;
	/**
	 * Run in list order before a logic and in reverse order after it; null means no interceptors
	 * run.
	 */
	public static CopyOnWriteArrayList<ExecuteLogicInterceptor> interceptor_list = null;
	/**
	 * IPs looked up and removed on unregistration; null until addNodeList creates it.
	 */
	public static CopyOnWriteArrayList<String> nodeList = null;
	/**
	 * One task for the whole class, not one per connection; volatile so a value set on one
	 * event-loop thread is seen on another.
	 */
	private static volatile ScheduledFuture<?> heartBeat = null;
	// IP 白名單設置
	public static CopyOnWriteArrayList<String> ip_WhiteList = null;
	// IP 黑名單設置
	public static CopyOnWriteArrayList<String> ip_BlackList = null;
	// 儲存所有網路連線端連線(多個)
	private static ConcurrentHashMapV8<ChannelHandlerContext, NettyClientChannel> channelMap = new ConcurrentHashMapV8<ChannelHandlerContext, NettyClientChannel>(1024);
	// 用來儲存連線過來的 Client ID,之後與通訊的對象作比較(多個)
	private static CopyOnWriteArrayList<ChannelHandlerContext> channelComparison = new CopyOnWriteArrayList<ChannelHandlerContext>();
	// 記錄下一個 ChannelIdx 代號,模數運算為取餘數
	private static Integer iNextChannelIdx = 0;

	// 記錄下一個 channelCount 代號,模數運算為取餘數
	private static Integer getNextChannelIdx() {
		// Advances the round-robin index, and the modulo keeps it below the number of stored
		// channels: with 3 channels the index moves 0 -> 1 -> 2 -> 0. With no channels the modulo
		// divides by zero, and getChannel() catches that and returns null.
		iNextChannelIdx = iNextChannelIdx + 1;
		iNextChannelIdx = iNextChannelIdx % channelMap.size();
		return iNextChannelIdx;
	}

	// 目前連線端數量
	public static int channelSize() {
		return channelMap.size();
	}

	public static NettyClientChannel getChannel() {
		try {
			// addChannel and removeChannel fill and empty both collections together; an index out
			// of range throws and is caught below as null.
			ChannelHandlerContext checkContext = channelComparison.get(getNextChannelIdx());
			if (checkContext == null) {
				return null;
			}
			return channelMap.get(checkContext);
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("[PrivateClient].getChannel() error!! Msg=" + e.getMessage() + ", GameServerChannel is NULL....Failure!!!");
			return null;
		}
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		try {
			if (ctx == null || msg == null) {
				return;
			}
			// A message that is not a ByteBuf throws here and is logged by the outer catch.
			ByteBuf buff = (ByteBuf) msg;
			buff.retain();
			int packet_type;
			byte[] read_data;
			try {
				// The first 4 bytes, read big-endian, are the packet type; 0 marks a heartbeat and
				// any other value selects a logic.
				packet_type = buff.readInt();
				if (packet_type != 0) {
					LogManage.PrintDebug("["+PrivateMultiClientHandler.class.getSimpleName()+"].[channelRead] " + "packet_type: " + packet_type + " , Channel ID:" + getHashCode(ctx) + " , Packet Capacity:" + buff.capacity());
				}
				// The payload is every readable byte after the 4-byte type.
				read_data = new byte[buff.readableBytes()];
				for (int i = 0; i < read_data.length; i++) {
					read_data[i] = buff.readByte();
				}
			} finally {
				// This release undoes the retain above, and the ReferenceCountUtil call below drops
				// the reference Netty handed in, so every read, failed or not, ends with the
				// message freed.
				buff.release();
				// release new Object
				ReferenceCountUtil.release(msg);
			}
			// Client send HeartBeatTask ?
			if (packet_type == 0) {
				LogManage.PrintInfo("[PrivateClient].channelRead()  Client 每5秒送  心跳封包" + ", Channel ID:" + getHashCode(ctx));
				// The shared task starts here only if registration has not already started it; it
				// then writes to this context's channel every 5 seconds after a 5-second delay.
				if (heartBeat == null) {
					LogManage.PrintError("channelRead()  Private Client 要開始丟  每5秒送  心跳封包");
					heartBeat = ctx.executor().scheduleAtFixedRate(new HeartBeatRunnable(getChannel(ctx)), 5, 5, TimeUnit.SECONDS);
				}
				return;
			}
			// A missing logic is only logged; the lookup below still runs, and any exception from
			// it ends in the outer catch.
			if (!LogicManage.logicContains(packet_type)) {
				LogManage.PrintDebug("[PrivateClient].[channelRead] Channel ID:" + getHashCode(ctx) + " Logic not found:" + packet_type + ", please check if adding game logic using addLogic() before server start");
			}
			CommonLogic game_logic = LogicManage.getExecuteLogic(packet_type).newInstance();
			if (game_logic != null) {
				// Interceptor Before logic
				boolean skipExecuteLogic = triggerLogicExecuteInterceptor(ExecuteLogicInterceptor.ExecuteLogicInterceptorState.BEFORE, packet_type, ctx);
				if (!skipExecuteLogic) {
					LogManage.PrintWarring("["+PrivateMultiClientHandler.class.getSimpleName()+"].[channelRead] !skipExecuteLogic" + " Logic Type:" + packet_type + "  , Channel ID:" + getHashCode(ctx) + " ,Protobuf Data:" + read_data.length);
					// The logic gets the payload without its 4-byte type, plus the channel that
					// addChannel stored for this context.
					game_logic.executeLogic(read_data, getChannel(ctx));
				}
				// Interceptor After logic
				triggerLogicExecuteInterceptor(ExecuteLogicInterceptor.ExecuteLogicInterceptorState.AFTER, packet_type, ctx);
			} else {
				LogManage.PrintError("["+PrivateMultiClientHandler.class.getSimpleName()+"].[channelRead] " + "packet_type: " + packet_type + " ,CommonLogic is NULL ,麻煩查明 Logic newInstance() 未被實作....Failure!!!");
			}
			game_logic = null;
			read_data = null;
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("[PrivateClient].channelRead() error!! Msg=" + e.getMessage() + ", Channel ID:" + getHashCode(ctx));
		}
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		try {
			if (ctx == null) {
				return;
			}
			LogManage.PrintInfo("[channelActive] Channel HashCode:" + ctx.toString().hashCode() + " ,  Active!!");
			// 不合法的IP (黑名單或不在白名單內) 直接關閉連線
			if (!FilterIPAddress(ctx, "")) {
				LogManage.PrintError("[PrivateClient].channelActive() IP not allowed, Close!! Channel ID:" + getHashCode(ctx));
				ctx.close();
				return;
			}
			// Fires only after the IP check passes, so a rejected connection produces no
			// CHANNEL_ACTIVE notification.
			triggerListener(EventTypes.CHANNEL_ACTIVE, ctx);
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("[PrivateClient].channelActive() error!! Msg=" + e.getMessage());
		}
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		try {
			if (ctx == null) {
				return;
			}
			LogManage.PrintInfo("[channelInactive] Channel HashCode:" + getHashCode(ctx) + " ,  Inactive!!");
			triggerListener(EventTypes.CHANNEL_INACTIVE, ctx);
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("[PrivateClient].channelInactive() error!! Msg=" + e.getMessage());
		}
	}

	@Override
	public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
		try {
			if (ctx == null) {
				return;
			}
			LogManage.PrintInfo("[channelRegistered] Channel HashCode:" + getHashCode(ctx) + " ,  Registered!!");
			// addChannel must run before the listener, because triggerListener notifies only when
			// getChannel(ctx) finds the channel in channelMap.
			addChannel(ctx);
			triggerListener(EventTypes.CHANNEL_REGISTERED, ctx);
			// The heartbeat writes only to the channel captured here, which is the first one
			// registered while no task exists.
			if (heartBeat == null) {
				LogManage.PrintError("channelRegistered()  Private Client 要開始丟  每5秒送  心跳封包");
				heartBeat = ctx.executor().scheduleAtFixedRate(new HeartBeatRunnable(getChannel(ctx)), 5, 5, TimeUnit.SECONDS);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("[PrivateClient].channelRegistered() error!! Msg=" + e.getMessage());
		}
	}

	@Override
	public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
		try {
			if (ctx == null) {
				return;
			}
			String ip = "";
			InetSocketAddress address = (InetSocketAddress) ctx.channel().remoteAddress();
			// A null remote address skips the node-list cleanup but not the removal below.
			if (address != null) {
				ip = address.getAddress().getHostAddress();
				if (removeNodeList(ip)) {
					LogManage.PrintError("[channelUnregistered] Server IP:" + ip + " 移除 NodeList map " + " ....Success!!!");
				}
			}
			// Listeners are notified before removeChannel so getChannel(ctx) still finds this
			// channel for them.
			triggerListener(EventTypes.CHANNEL_UNREGISTERED, ctx);
			removeChannel(ctx);
			// Cancelling here stops the shared heartbeat for every remaining connection as well;
			// true lets a write already running be interrupted.
			if (heartBeat != null) {
				heartBeat.cancel(true);
				heartBeat = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("[PrivateClient].channelUnregistered() error!! Msg=" + e.getMessage());
		}
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		if (ctx == null) {
			return;
		}
		LogManage.PrintInfo("**********  Channel Read Complete !!");
		triggerListener(EventTypes.CHANNEL_READ_COMPLETE, ctx);
		// Sends whatever was written during the preceding reads in one flush.
		ctx.flush();
	}

	@Override
	public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
		if (ctx == null) {
			return;
		}
		LogManage.PrintInfo("**********  Channel Writability !!");
		triggerListener(EventTypes.CHANNEL_WRITABILITY_CHANGED, ctx);
	}

	private static void triggerListener(EventTypes event_type, ChannelHandlerContext ctx) {
		if (ctx == null) {
			return;
		}
		// The channel is looked up again for each listener; a context missing from channelMap
		// notifies no one.
		if (listener_list != null && listener_list.get(event_type) != null) {
			EventListener[] snapshot = listener_list.get(event_type);
			for (EventListener el : snapshot) {
				NettyClientChannel channel = getChannel(ctx);
				if (channel != null) {
					el.notify(channel);
				}
			}
		}
	}

	// ExecuteLogicInterceptor before and after
	private static boolean triggerLogicExecuteInterceptor(ExecuteLogicInterceptor.ExecuteLogicInterceptorState state, int packet_type, ChannelHandlerContext ctx) {
		boolean skipExecuteLogic = false;
		if (ctx == null) {
			return skipExecuteLogic;
		}
		if (interceptor_list == null) {
			return skipExecuteLogic;
		}
		switch (state) {
		case AFTER:
			// after() runs from the last interceptor to the first, the mirror of BEFORE, so the
			// first interceptor wraps all the others; this branch always returns false.
			ListIterator<ExecuteLogicInterceptor> it = interceptor_list.listIterator(interceptor_list.size());
			// 反向遍历
			while (it.hasPrevious()) {
				ExecuteLogicInterceptor interceptor = it.previous();
				interceptor.after(getChannel(ctx));
			}
			break;
		case BEFORE:
			for (ExecuteLogicInterceptor interceptor : interceptor_list) {
				interceptor.before(packet_type, getChannel(ctx));
				// The non-short-circuit OR lets every interceptor's before() run even after one
				// has asked to skip.
				skipExecuteLogic = skipExecuteLogic | interceptor.getSkipExecuteLogic();
			}
			break;
		default:
			LogManage.PrintWarring("Not Find State Warring!!");
			break;
		}
		return skipExecuteLogic;
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		try {
			if (ctx == null) {
				return;
			}
			// Any failing connection cancels the shared heartbeat for all of them.
			if (heartBeat != null) {
				heartBeat.cancel(true);
				heartBeat = null;
			}
			LogManage.PrintError("Exception : " + cause.getMessage());
			// removeChannel closes the context only if it was still in channelComparison, so a
			// repeated failure does not close it twice.
			removeChannel(ctx);
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("channelUnregistered() error!! Msg=" + e.getMessage());
			if (ctx != null) {
				ctx.close();
			}
		}
	}

	// add all channel
	private static void addChannel(ChannelHandlerContext ctx) {
		try {
			if (ctx == null) {
				return;
			}

			// The contains check keeps each context once in the round-robin list even if
			// registration repeats.
			if (!channelComparison.contains(ctx)) {
				channelComparison.add(ctx);
			}

			// An existing entry is dropped and replaced by a new NettyServerChannel, which is also
			// attached to the context under NettyServerChannel.CLIENT.
			if (channelMap.containsKey(ctx)) {
				channelMap.remove(ctx);
			}
			NettyServerChannel channel = new NettyServerChannel(ctx);
			if (channel != null) {
				ctx.attr(NettyServerChannel.CLIENT).set(channel);
				channelMap.put(ctx, channel);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("addChannel() error!! Msg=" + e.getMessage());
			if (ctx != null) {
				ctx.close();
			}
		}
	}

	/**
	 * Plain lookup by context; null when the context was never added or has been removed.
	 */
	private static NettyClientChannel getChannel(ChannelHandlerContext ctx) {
		try {
			if (ctx == null) {
				return null;
			}
			return channelMap.get(ctx);
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("getChannel() error!! Msg=" + e.getMessage());
			if (ctx != null) {
				ctx.close();
			}
			return null;
		}
	}
	
	/**
	 * Same round-robin pick as getChannel(), which already turns its own failures into null.
	 */
	public static NettyClientChannel getClientChannel() {
		try {
			return getChannel();
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("getChannel() error!! Msg=" + e.getMessage());
			return null;
		}
	}

	private static void removeChannel(ChannelHandlerContext ctx) {
		try {
			if (ctx == null) {
				return;
			}
			channelMap.remove(ctx);
			// Closing only when the list actually held the context limits close to one call per
			// removal.
			if (channelComparison.remove(ctx)) {
				ctx.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("removeChannel() error!! Msg=" + e.getMessage());
			ctx.close();
		}
	}

	/**
	 * True only for a non-empty ip present in nodeList; a null ip throws on isEmpty and is caught
	 * as false.
	 */
	private static boolean CheckNodeList(String ip) {
		try {
			if (ip.isEmpty()) {
				return false;
			}

			if (nodeList == null) {
				return false;
			}

			if (!nodeList.contains(ip)) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("CheckNodeList() error!! Msg=" + e.getMessage());
			return false;
		}

	}

	private static boolean addNodeList(String ip) {
		try {
			if (ip.isEmpty()) {
				return false;
			}

			// The list is created on first use, and duplicates are appended, so an IP added twice
			// needs two removals.
			if (nodeList == null) {
				nodeList = new CopyOnWriteArrayList<String>();
			}

			nodeList.add(ip);

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("addNodeList() error!! Msg=" + e.getMessage());
			return false;
		}

	}

	private static boolean removeNodeList(String ip) {
		try {
			if (nodeList == null || !nodeList.contains(ip)) {
				return false;
			}

			// remove(Object) drops only the first occurrence of the IP.
			nodeList.remove(ip);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("removeNodeList() error!! Msg=" + e.getMessage());
			return false;
		}

	}

	// ============== IP 位址過濾相關 ================

	/**
	 * 過濾 IP 位址
	 *
	 * @param ctx
	 *            連線端,以其遠端位址的 IP 做過濾
	 * @param ip
	 *            會被連線端的遠端 IP 取代
	 * @return 不在 BlackList 且在 WhiteList 中則為 true
	 */
	public static boolean FilterIPAddress(ChannelHandlerContext ctx, String ip) {
		try {
			if (ctx == null) {
				return false;
			}

			// A null remote address throws here, and the catch rejects the connection.
			InetSocketAddress address = (InetSocketAddress) ctx.channel().remoteAddress();
			ip = address.getAddress().getHostAddress();
			LogManage.PrintInfo("[FilterIPAddress] IP:" + ip);
			// The blacklist is checked first, so an IP on both lists is rejected.
			if (CheckBlackList(ip)) {
				return false;
			}
			if (CheckWhiteList(ip)) {
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("FilterIPAddress() error!! Msg=" + e.getMessage());
			return false;
		}
	}

	/**
	 * check have white list
	 *
	 * @param ip
	 *            Server IP 位址 ip
	 * @return 在 WhiteList 中可運作否
	 */
	public static boolean CheckWhiteList(String ip) {
		try {
			if (ip.isEmpty()) {
				LogManage.PrintError("[PrivateClient].[CheckWhiteList] 檢查 IP Address is Empty");
				return false;
			}
			// With no whitelist configured every non-empty IP is admitted.
			if (ip_WhiteList == null) {
				return true;
			}

			if (ip_WhiteList.contains(ip)) {
				return true;
			}

			ListIterator<String> it = ip_WhiteList.listIterator();

			String checkString = "";
			while (it.hasNext()) {
				checkString = it.next();
				if (checkString.isEmpty()) {
					continue;
				}
				// An entry as long as the IP or longer cannot be a proper prefix, and an
				// equal-length match was already found by contains.
				if (checkString.length() >= ip.length()) {
					continue;
				}
				// A shorter entry matches when the IP starts with it and
				// PrivateServerHandler.endsAtSegmentBoundary accepts where the prefix ends, so one
				// entry can admit a range of addresses.
				if (ip.indexOf(checkString) == 0 && PrivateServerHandler.endsAtSegmentBoundary(ip, checkString)) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("CheckWhiteList() error!! Msg=" + e.getMessage());
			return false;
		}
	}

	/**
	 * check have black list
	 *
	 * @param ip
	 *            Server IP 位址 ip
	 * @return 在 BlackList 中可運作否
	 */
	public static boolean CheckBlackList(String ip) {
		try {
			if (ip.isEmpty()) {
				return false;
			}
			// With no blacklist configured nothing is blocked.
			if (ip_BlackList == null) {
				return false;
			}

			if (ip_BlackList.contains(ip)) {
				return true;
			}

			ListIterator<String> it = ip_BlackList.listIterator();

			String checkString = "";
			while (it.hasNext()) {
				checkString = it.next();
				if (checkString.isEmpty()) {
					continue;
				}
				// The same prefix rule as the whitelist: a shorter entry blocks every IP that starts
				// with it up to an address segment boundary.
				if (checkString.length() >= ip.length()) {
					continue;
				}
				if (ip.indexOf(checkString) == 0 && PrivateServerHandler.endsAtSegmentBoundary(ip, checkString)) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("CheckBlackList() error!! Msg=" + e.getMessage());
			return false;
		}
	}

	// 建立心跳射包
	private byte[] buildHeatBeat() {
		try {
			// Each heartbeat carries the sender's current time in milliseconds; on any failure the
			// method returns null, and that null is what the runnable then writes.
			HeartBeatTaskProtos.HeartBeatTask.Builder sendPacket = HeartBeatTaskProtos.HeartBeatTask.newBuilder();
			if (sendPacket == null) {
				return null;
			}
			sendPacket.setSysTime(System.currentTimeMillis());

			byte[] data = sendPacket.build().toByteArray();
			sendPacket.clear();
			LogManage.PrintError("["+PrivateMultiClientHandler.class.getSimpleName()+"].buildHeatBeat() ByteArray Length:" + data.length);
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("buildHeatBeat() error!! Msg=" + e.getMessage());
			return null;
		}
	}

	/**
	 * An inner, non-static class because run calls the instance method buildHeatBeat; the channel
	 * is fixed at construction, so a null channel makes every run do nothing.
	 */
	private class HeartBeatRunnable implements Runnable {

		private NettyClientChannel channel = null;

		public HeartBeatRunnable(NettyClientChannel channel) {
			this.channel = channel;
		}

		@Override
		public void run() {
			if (channel != null) {
				// Written as packet type 0, the same type channelRead treats as a heartbeat.
				channel.write(0, buildHeatBeat());
			}
		}

	}

	/**
	 * Identifies a connection in logs by the hash of ctx.toString(); returns -1 for a null context
	 * or a failure.
	 */
	public static int getHashCode(ChannelHandlerContext ctx) {
		try {
			if (ctx == null) {
				return -1;
			}
			LogManage.PrintInfo("[getHashCode] getHashCode HashCode:" + ctx.toString().hashCode() + " ...Success!!!");
			return ctx.toString().hashCode();
		} catch (Exception ex) {
			LogManage.PrintError("getHashCode failed:" + ex.getMessage());
			return -1;
		}
	}

}
