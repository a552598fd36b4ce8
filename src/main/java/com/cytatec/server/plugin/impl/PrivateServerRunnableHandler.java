/*
 * Runs one Netty inbound handler per connection. All of its state is static, so every handler
 * instance shares it. Registration wraps each context in a NettyServerChannel kept in a shared
 * map, and unregistration drops it. Activation closes peers that fail the black/white IP filter
 * before listeners hear of them. Each read is split into a 4-byte int type and a payload: type 0
 * gets a heartbeat reply, and other types go to a per-packet CommonLogic object bracketed by
 * interceptor BEFORE and AFTER passes. Lifecycle events are forwarded to the listeners registered
 * for each EventTypes value, and each listener receives the channel wrapper.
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
import io.netty.util.internal.chmv8.ConcurrentHashMapV8;

import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PrivateServerRunnableHandler extends ChannelInboundHandlerAdapter {
	
	/**
	 * Maps each event type to the listeners notified for it; nothing here assigns it, and while it
	 * is null, or has no entry for an event, triggerListener returns without notifying anyone.
	 */
	public static ConcurrentHashMap<EventTypes, EventListener[]> listener_list = null;
	/**
	 * Registration order matters: BEFORE hooks run front to back and AFTER hooks back to front; a
	 * null list means no hooks and no skipping.
	 */
	public static CopyOnWriteArrayList<ExecuteLogicInterceptor> interceptor_list = null;
	
	/**
	 * IP addresses that addNodeList adds; channelUnregistered removes the departing peer's address
	 * from it.
	 */
	public static CopyOnWriteArrayList<String> nodeList = null;
	/**
	 * A null whitelist admits every address; entries are matched exactly or, when shorter than the
	 * address, as prefixes ending on a '.' or ':' boundary.
	 */
	public static CopyOnWriteArrayList<String> ip_WhiteList = null;
	/**
	 * Checked before the whitelist, so a blacklisted address is refused even if whitelisted; a
	 * null list blocks nothing.
	 */
	public static CopyOnWriteArrayList<String> ip_BlackList = null;
	
	/**
	 * Filled in channelRegistered and emptied in channelUnregistered; getChannel returns null for
	 * any context outside that window, and listeners and interceptors then receive null or are
	 * skipped.
	 */
	private static ConcurrentHashMapV8<ChannelHandlerContext, NettyClientChannel> channelMap = new ConcurrentHashMapV8<ChannelHandlerContext, NettyClientChannel>(1024);
			
	public PrivateServerRunnableHandler(){
		
	}
	
	/**
	 * Counts contexts that have registered and not yet unregistered.
	 */
	public static int channelSize(){
		return channelMap.size();
	}
	
	/**
	 * Parses one inbound buffer, answers heartbeats, and otherwise dispatches the payload; any
	 * exception, including a buffer shorter than 4 bytes, is logged and swallowed, so the
	 * connection stays open.
	 */
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		try {
			if(ctx == null || msg == null){
				return;
			}

			// Assumes upstream handlers deliver a ByteBuf.
			ByteBuf buff = (ByteBuf) msg;
			// The retain here and the release below cancel out. The
			// ReferenceCountUtil.release(msg) afterwards drops the reference the pipeline handed
			// in; both run in the finally, even when a read throws, so the buffer must not be
			// touched after it.
			buff.retain();
			int packet_type;
			byte[] read_data;
			try {
				// Netty's readInt is big-endian, so leading bytes 00 00 00 05 give type 5.
				packet_type = buff.readInt();
				if(packet_type != 0 ){
					LogManage.PrintDebug("[PrivateServerRunnableHandler].[channelRead] packet_type: "+ packet_type + " , Channel ID:" + getHashCode(ctx)
												+ " , Packet Capacity:" + buff.capacity());
				}
				
				// The first 4 bytes are taken as the int packet type and the readable rest as
				// payload. A buffer with fewer than 4 bytes throws and ends in the catch below.
				read_data = new byte[buff.readableBytes()];

				// Copies byte by byte until the reader index reaches the writer index; a 10-byte
				// frame yields a 6-byte payload.
				for (int i = 0; i < read_data.length; i++)
				{
					read_data[i] = buff.readByte();
				}
			} finally {
				buff.release();
				ReferenceCountUtil.release(msg);
			}
			buff = null;
			
			// packet type 0 is a heartbeat: answer it and stop here
			if(packet_type == 0){
				LogManage.PrintError("[Private].[channelRead]  Server 收到 Client 心跳封包 並且回傳"+ " , Channel ID:" + getHashCode(ctx));

				// The reply is written as type 0 carrying a freshly built heartbeat with the
				// server's current time; the write is flushed in channelReadComplete.
				getChannel(ctx).write(0, buildHeatBeat());
				return;
			}
			
			// A missing logic entry is only logged; the code still goes on to the lookup below,
			// and any exception from it ends in the catch.
			if(!LogicManage.logicContains(packet_type)){
				LogManage.PrintDebug("[PrivateServer].[channelRead] Channel ID:" + getHashCode(ctx)
					+ " Logic not found:"+packet_type+", please check if adding game logic using addLogic() before server start");
			}

			// A new logic object is obtained for every packet, so no logic state carries over
			// between messages.
			CommonLogic game_logic = LogicManage.getExecuteLogic(packet_type).newInstance();
			if(game_logic != null){
				// True when any interceptor asked to skip; the logic is then suppressed, but the
				// AFTER pass below still runs.
				boolean skipExecuteLogic = triggerLogicExecuteInterceptor(ExecuteLogicInterceptor.ExecuteLogicInterceptorState.BEFORE, packet_type, ctx);
				
				if(!skipExecuteLogic){
					LogManage.PrintWarring("[PrivateServerRunnableHandler].[channelRead] !skipExecuteLogic Logic Type:"+packet_type + "  , Channel ID:" + getHashCode(ctx) + " ,Protobuf Data:" + read_data.length);
					
					// The logic receives the payload without its 4-byte type prefix, plus the
					// wrapper for this connection.
					game_logic.executeLogic(read_data,getChannel(ctx));
				}
				
				// Runs whether or not the logic was skipped; its return value is ignored.
				triggerLogicExecuteInterceptor(ExecuteLogicInterceptor.ExecuteLogicInterceptorState.AFTER, packet_type, ctx);
                
			}else{
				LogManage.PrintError("[PrivateServerRunnableHandler].[channelRead] packet_type: "+ packet_type + " ,CommonLogic is NULL ,麻煩查明 Logic newInstance() 未被實作....Failure!!!");
			}
			
			game_logic = null;
			read_data = null;
			
		} catch (Exception e) {
			e.printStackTrace();
			
			LogManage.PrintError("[Exception].[PrivateServerRunnableHandler].channelRead() error!! Msg="+e.getMessage()+", Channel ID:" + getHashCode(ctx));
		}
	}
	
	/**
	 * Netty registers a channel before activating it, so the wrapper already exists when
	 * CHANNEL_ACTIVE listeners run; refused peers are closed first and never reach those
	 * listeners.
	 */
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		try{
			
			if(ctx == null){
				return;
			}

			LogManage.PrintError("[channelActive] Channel HashCode:"+ctx.toString().hashCode()+" ,  Active!!");
			
			// 不合法的IP (黑名單或不在白名單內) 直接關閉連線
			if(!FilterIPAddress(ctx, "")){
				LogManage.PrintError("[channelActive] Channel HashCode:"+getHashCode(ctx)+" ,  IP not allowed, Close!!");
				ctx.close();
				return;
			}
			
			triggerListener(EventTypes.CHANNEL_ACTIVE, ctx);
			
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("[Exception].[PrivateServerRunnableHandler].channelActive() error!! Msg="+e.getMessage());
			
		}
	}
	
	/**
	 * Only notifies listeners; the wrapper stays in the map until channelUnregistered.
	 */
	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		try {
			
			if(ctx == null){
				return;
			}
			
			LogManage.PrintError("[channelInactive] Channel HashCode:"+getHashCode(ctx)+" ,  Inactive!!");
			
			triggerListener(EventTypes.CHANNEL_INACTIVE, ctx);
			
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("[Exception].[PrivateServerRunnableHandler].channelInactive() error!! Msg="+e.getMessage());
			
		}
	}
	
	/**
	 * The wrapper must be added before the listeners fire, since triggerListener skips contexts
	 * with no wrapper.
	 */
	@Override
	public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
		try {
			
			if(ctx == null){
				return;
			}
			
			LogManage.PrintError("[PrivateServerRunnableHandler].[channelRegistered] Channel HashCode:"+getHashCode(ctx)+" ,  Registered!!");
			
			addChannel(ctx);
			
			triggerListener(EventTypes.CHANNEL_REGISTERED, ctx);
			
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("[Exception].[PrivateServerRunnableHandler].channelRegistered() error!! Msg="+e.getMessage());
			
		}
	}

	@Override
	public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
		try {
			
			if(ctx == null){
				return;
			}
			
			LogManage.PrintError("[PrivateServerRunnableHandler].[channelUnregistered] Channel HashCode:"+getHashCode(ctx)+" ,  Unregistered!!");
			
			// After a close the remote address can be null; the node-list cleanup is then skipped.
			InetSocketAddress address = (InetSocketAddress) ctx.channel().remoteAddress();
			
			if(address != null){
				String ip = address.getAddress().getHostAddress();
					
				if(removeNodeList(ip)){
					LogManage.PrintError("[PrivateServerRunnableHandler].[channelUnregistered] Server IP:"+ip+" 移除 NodeList map  ....Success!!!");
				}
			}
			
			// Listeners run before the wrapper is removed, so they still get the channel.
			triggerListener(EventTypes.CHANNEL_UNREGISTERED, ctx);
			
			removeChannel(ctx);
			
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("[Exception].[PrivateServerRunnableHandler].channelUnregistered() error!! Msg="+e.getMessage());
			
		}
	}

	/**
	 * Flushes whatever was written on this context during the batch of reads, including heartbeat
	 * replies.
	 */
	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		try {
			
			if(ctx == null){
				return;
			}

			LogManage.PrintError("**********  Channel Read Complete !!  **********");
			ctx.flush();
			
			triggerListener(EventTypes.CHANNEL_READ_COMPLETE, ctx);
			
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("[Exception].[PrivateServerRunnableHandler].channelReadComplete() error!! Msg="+e.getMessage());
			
		}
	}
	
	@Override
	public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
		try {
			
			if(ctx == null){
				return;
			}

			LogManage.PrintError("**********  Channel Writability !!  **********");
			
			triggerListener(EventTypes.CHANNEL_WRITABILITY_CHANGED, ctx);
			
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("[Exception].[PrivateServerRunnableHandler].channelWritabilityChanged() error!! Msg="+e.getMessage());
			
		}
	}

	/**
	 * Each listener receives the wrapper from channelMap; if none exists, they are all skipped
	 * silently, and an exception in one listener stops the rest.
	 */
	private static void triggerListener(EventTypes event_type, ChannelHandlerContext ctx){
		try {
			
			if(ctx == null){
				return;
			}

			if(listener_list == null){
				return;
			}
			
			if(listener_list.get(event_type) == null){
				return;
			}
			
			for(EventListener el : listener_list.get(event_type)){
				final NettyClientChannel channel = getChannel(ctx);
				if(channel != null){
					el.notify(channel);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("[Exception].[PrivateServerRunnableHandler].channelReadComplete() error!! Msg="+e.getMessage());
			
		}
	}
	
	/**
	 * For BEFORE, every interceptor's before() runs and their skip flags are OR-ed: flags false,
	 * true, false give true. AFTER always returns false. On an exception the result is false, so
	 * the logic still executes.
	 */
	private static boolean triggerLogicExecuteInterceptor(ExecuteLogicInterceptor.ExecuteLogicInterceptorState state, int packet_type, ChannelHandlerContext ctx){
		
		boolean skipExecuteLogic = false;
		
		try {
			
			if(ctx == null){
				return skipExecuteLogic;
			}

			if(interceptor_list == null){
				return skipExecuteLogic;
			}
			
			switch(state){
				case BEFORE:
					for(ExecuteLogicInterceptor interceptor : interceptor_list){
						interceptor.before(packet_type, getChannel(ctx));
						
						// The non-short-circuit | still calls getSkipExecuteLogic on every later
						// interceptor once the flag is true.
						skipExecuteLogic = skipExecuteLogic | interceptor.getSkipExecuteLogic();
					}
					
					break;
				case AFTER:
					// after-hooks run in reverse registration order
					final ListIterator<ExecuteLogicInterceptor> it = interceptor_list.listIterator(interceptor_list.size());
				    while (it.hasPrevious()) {
				    	it.previous().after(getChannel(ctx));
				    }
					
					break;
				default:
					LogManage.PrintWarring("Not Find State Warring!!");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("[Exception].[PrivateServerRunnableHandler].triggerLogicExecuteInterceptor() error!! Msg="+e.getMessage());
			
			return false;
		}
		
		return skipExecuteLogic;
	}
	
	/**
	 * Closing the context leads Netty to fire channelInactive and channelUnregistered, which
	 * notify listeners and remove the wrapper.
	 */
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		try {
			
			if(ctx == null){
				return;
			}
			
			LogManage.PrintError("Exception : "+cause.getMessage());
			
			ctx.close();
			
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("[Exception].[PrivateServerRunnableHandler].channelUnregistered() error!! Msg="+e.getMessage());
		    if(ctx != null){
			   ctx.close();
			}
		}
	}
	
	/**
	 * Replaces any earlier wrapper with a new one, stored both on the context attribute CLIENT and
	 * in channelMap; if this fails, the connection is closed.
	 */
	private static void addChannel(ChannelHandlerContext ctx){
		try {
			
			if(ctx == null){
				return;
			}
			
			if(channelMap.containsKey(ctx)){
				channelMap.remove(ctx);
			}
			
			NettyServerChannel channel = new NettyServerChannel(ctx);
			if(channel != null){
				ctx.attr(NettyServerChannel.CLIENT).set(channel);
				
				channelMap.put(ctx, channel);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("[Exception].[PrivateServerRunnableHandler].addChannel() error!! Msg="+e.getMessage());
		    if(ctx != null){
			   ctx.close();
			}
		}
	}
	
	/**
	 * Returns null for a null or unregistered context.
	 */
	private static NettyClientChannel getChannel(ChannelHandlerContext ctx){
		try {
			
			if(ctx == null){
				return null;
			}
			
			return channelMap.get(ctx);
			
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("[Exception].[PrivateServerRunnableHandler].getChannel() error!! Msg="+e.getMessage());
		    return null;
		}
	}
	
	/**
	 * Linear scan that returns the first wrapper whose getHashCode equals hashId, or null; it is
	 * an instance method, so callers need a handler object.
	 */
	public NettyClientChannel getChannelByHashID(int hashId){
		try {
				
			if(channelMap.size() >= 1){
				Set<Map.Entry<ChannelHandlerContext, NettyClientChannel>> entSet = channelMap.entrySet();
				Iterator<Map.Entry<ChannelHandlerContext, NettyClientChannel>> eIt = entSet.iterator();
				Map.Entry<ChannelHandlerContext, NettyClientChannel> eEntry;
				while(eIt.hasNext()){
					eEntry = eIt.next();
					
					if(eEntry.getValue() != null){
						if(eEntry.getValue().getHashCode() == hashId){
							return eEntry.getValue();
						}
					}
				}
			}
			
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("[Exception].[PrivateServerRunnableHandler].getChannelByHashID() error!! Msg="+e.getMessage());
		    return null;
		}
	}
	
	private static void removeChannel(ChannelHandlerContext ctx){
		try {
			
			if(ctx == null){
				return;
			}
			
			channelMap.remove(ctx);
			
		} catch (Exception e) {
			e.printStackTrace();
			LogManage.PrintError("[Exception].[PrivateServerRunnableHandler].removeChannel() error!! Msg="+e.getMessage());
		    if(ctx != null){
			   ctx.close();
			}
		}
	}
	
	/**
	 * True only when nodeList exists and holds the exact address; an empty address gives false,
	 * and a null address throws inside the try and also gives false.
	 */
	@SuppressWarnings("unused")
	private static boolean CheckNodeList(String ip){
		try{
			
			if(ip.isEmpty()){
				return false;
			}
			
			if(nodeList == null){
				return false;
			}
			
			if(!nodeList.contains(ip)){
				return false;
			}
			
			return true;
		}catch(Exception e){
			e.printStackTrace();
			LogManage.PrintError("[Exception].[PrivateServerRunnableHandler].CheckNodeList() error!! Msg="+e.getMessage());
			
			return false;
		}
				
	}
	
	/**
	 * Creates the list on first use; an address already present returns true without being added
	 * twice.
	 */
	@SuppressWarnings("unused")
	private static boolean addNodeList(String ip){
		try{
			
			if(ip.isEmpty()){
				return false;
			}
			
			if(nodeList == null){
				nodeList = new CopyOnWriteArrayList<String>();
			}
			
			if(nodeList.contains(ip)){
				return true;
			}
			
			nodeList.add(ip);
			return true;
		}catch(Exception e){
			e.printStackTrace();
			LogManage.PrintError("[Exception].[PrivateServerRunnableHandler].addNodeList() error!! Msg="+e.getMessage());
			if(!ip.isEmpty() && nodeList.contains(ip)){
				nodeList.remove(ip);
			}
			return false;
		}
	}
	
	/**
	 * True only when the address was present and has been removed; a null list gives false.
	 */
	private static boolean removeNodeList(String ip){
		try{
			
			if(nodeList == null){
				return false;
			}
			
			if(!nodeList.contains(ip)){
				return false;
			}
			
			nodeList.remove(ip);
			
			return true;
		}catch(Exception e){
			e.printStackTrace();
			LogManage.PrintError("[Exception].[PrivateServerRunnableHandler].removeNodeList() error!! Msg="+e.getMessage());
			
			return false;
		}
	}
	
	public static boolean FilterIPAddress(ChannelHandlerContext ctx, String ip){
				
		try{
			if(ctx == null){
				return false;
			}
			
			InetSocketAddress address = (InetSocketAddress) ctx.channel().remoteAddress();
			
			ip = address.getAddress().getHostAddress();
			
			LogManage.PrintInfo("[FilterIPAddress] IP:"+ip);
		
			if(CheckBlackList(ip) ){
				return false;
			}
			
			if(!CheckWhiteList(ip)){
				return false;
			}
			
			return true;
			
		}catch(Exception e){
			e.printStackTrace();
			LogManage.PrintError("FilterIPAddress() error!! Msg="+e.getMessage());
			
			return false;
		}
		
	}
	
	/**
	 * An empty address is refused. Entries not shorter than the address can only match exactly, so
	 * the prefix loop skips them.
	 */
	public static boolean CheckWhiteList(String ip){
		try{
			
			if(ip.isEmpty()){
				LogManage.PrintError("[PrivateServerRunnableHandler].[CheckWhiteList] 檢查 IP Address is Empty");
				return false;
			}
			
			if(ip_WhiteList == null){
				return true;
			}
			
			if(ip_WhiteList.contains(ip)){
				return true;
			}
			
			// shorter entries are treated as address prefixes
			final ListIterator<String> it = ip_WhiteList.listIterator();
			String checkString = "";
			
			while(it.hasNext()){
				checkString = it.next();
				
				if(checkString.isEmpty() || checkString.length() >= ip.length()){
					continue;
				}
			
				if(matchesAddressPrefix(ip, checkString)){
					return true;
				}
			}
			
			return false;
			
		}catch(Exception e){
			e.printStackTrace();
			LogManage.PrintError("[Exception].[PrivateServerRunnableHandler].CheckWhiteList() error!! Msg="+e.getMessage());
			
			return false;
		}
				
	}
	
	/**
	 * Mirrors CheckWhiteList, but an empty address or a null list means not blocked.
	 */
	public static boolean CheckBlackList(String ip){
		try{
			
			if(ip.isEmpty()){
				return false;
			}
			
			if(ip_BlackList == null){
				return false;
			}
			
			if(ip_BlackList.contains(ip)){
				return true;
			}
			
			// shorter entries are treated as address prefixes
			final ListIterator<String> it = ip_BlackList.listIterator();
			String checkString = "";
			
			while(it.hasNext()){
				checkString = it.next();
				
				if(checkString.isEmpty() || checkString.length() >= ip.length()){
					continue;
				}
			
				if(matchesAddressPrefix(ip, checkString)){
					return true;
				}
			}
			
			return false;
			
		}catch(Exception e){
			e.printStackTrace();
			LogManage.PrintError("[Exception].[PrivateServerRunnableHandler].CheckBlackList() error!! Msg="+e.getMessage());
			
			return false;
		}
				
	}
	
	private static boolean matchesAddressPrefix(String ip, String prefix){
		if(prefix.isEmpty() || prefix.length() >= ip.length() || !ip.startsWith(prefix)){
			return false;
		}
		
		char last = prefix.charAt(prefix.length() - 1);
		if(last == '.' || last == ':'){
			return true;
		}
		
		char next = ip.charAt(prefix.length());
		return next == '.' || next == ':';
	}
	
	/**
	 * Serializes a heartbeat message stamped with System.currentTimeMillis(), and returns null if
	 * building fails.
	 */
	private byte[] buildHeatBeat(){
		try{
			
			HeartBeatTaskProtos.HeartBeatTask.Builder sendPacket = HeartBeatTaskProtos.HeartBeatTask.newBuilder();
			if(sendPacket == null){
				return null;
			}
			
			sendPacket.setSysTime(System.currentTimeMillis());

			byte[] data = sendPacket.build().toByteArray();
		
			sendPacket.clear();

			LogManage.PrintError("[PrivateServerRunnableHandler].buildHeatBeat() ByteArray Length:"+data.length);
			
			return data;
		}catch(Exception e){
			e.printStackTrace();
			LogManage.PrintError("buildHeatBeat() error!! Msg="+e.getMessage());
			
			return null;
		}
	}
	
	/**
	 * Used as the channel ID in logs: the String hash of the context's toString(), the same value
	 * channelActive computes inline. Two contexts can share a value, and -1 means a null context
	 * or a failure.
	 */
	public static int getHashCode(ChannelHandlerContext ctx) {
        int id = -1;
        
        try {
        	
        	if(ctx == null){
				return id;
			}
        	
            id = ctx.toString().hashCode();
            
            LogManage.PrintInfo("[getHashCode] getHashCode HashCode:"+id+" ...Success!!!");
            
        } catch (Exception ex) {
        	LogManage.PrintError("getHashCode failed:" + ex.getMessage());
        }
        return id;
    }

}
