/*
 * Handles the Netty inbound events of a private client connection and keeps all shared state in
 * static fields. Each read splits a frame into a 4-byte packet type and a payload. Type 0 is a
 * heartbeat; any other type is looked up in logic_list, a fresh logic instance is created, and it
 * runs between BEFORE and AFTER interceptor passes. Registration wraps the context in one static
 * NettyServerChannel, fires listeners and starts a 5-second heartbeat writer. Activation filters
 * the remote IP against the black and white lists. Unregistration drops the node IP, fires
 * listeners, closes the wrapper and cancels the heartbeat.
 */
package com.cytatec.server.plugin.impl;

import com.cytatec.channel.NettyClientChannel;
import com.cytatec.interceptor.ExecuteLogicInterceptor;
import com.cytatec.netty.server.channel.impl.NettyServerChannel;
import com.cytatec.netty.util.HeartBeatTaskProtos;
import com.cytatec.netty.util.LogManage;
import com.cytatec.server.event.EventListener;
import com.cytatec.server.event.EventTypes;
import com.cytatec.server.logic.CommonLogic;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.ScheduledFuture;

import java.net.InetSocketAddress;
import java.util.ListIterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * @ClassName PrivateClientHandler
 * @Description 
 * A Context:代表這Handler 和 它所處的 Pipeline 之間的"關聯".藉由這東西,
 * 我們可以透過Channel來抓到 Pipeline.
 * A Channel.:User可以藉由這東西和其他users傳訊息.(也可以用來close,disconnect..etc)
 * ChannelPipeline # Channel:User 可以藉由這東西知道 Handler 如何被 invoke
 */
public class PrivateClientHandler extends ChannelInboundHandlerAdapter{

	//every logic for server can find inside map.Note: logic must be before server start.
	public static ConcurrentHashMap<Integer, CommonLogic> logic_list = null;
	//every listener for server can find inside map.Note: listener must be before server start.
	public static ConcurrentHashMap<EventTypes, EventListener[]> listener_list = null;
	//every interception for online game logic or room logic.
	public static CopyOnWriteArrayList<ExecuteLogicInterceptor> interceptor_list = null;
	//node list. It can get Client IP for nodeList.
	public static CopyOnWriteArrayList<String> nodeList = null;
	//HeartBeat ScheduledFuture
	private static volatile ScheduledFuture<?> heartBeat = null;
	//restrict client ip address.
	public static CopyOnWriteArrayList<String> ip_WhiteList = null;
	/**
	 * Blacklist entries, like whitelist entries, match either the exact IP or a shorter leading
	 * part of it; a null blacklist blocks nothing, while a null whitelist admits every address.
	 */
	public static CopyOnWriteArrayList<String> ip_BlackList = null;
	//netty channel
	private static NettyClientChannel clientChannel = null;
	
	/**
	 * Runs on the channel's event loop for each inbound message, and the cast below requires the
	 * pipeline to deliver a ByteBuf here. Any exception, including one thrown by a logic or an
	 * interceptor, is logged and swallowed rather than passed to exceptionCaught, so the
	 * connection stays open.
	 */
	@Override
	public void channelRead(final ChannelHandlerContext ctx, Object msg) {
		try {
			if(ctx == null || msg == null)  {
				return;
			}
			// Netty hands over one reference to msg. The retain() here is undone by the release()
			// after copying, and ReferenceCountUtil.release(msg) frees the original reference, so
			// the buffer is fully released before any logic runs, or when a read throws.
			ByteBuf buff = (ByteBuf)msg;
			//retain
			buff.retain();
			int packet_type;
			byte[] read_data;
			try {
				// readInt consumes a big-endian 4-byte header, so a 12-byte frame yields the type
				// plus an 8-byte payload; a frame shorter than 4 bytes throws, is released in
				// finally, and is logged by the outer catch.
				packet_type = buff.readInt();
				if(packet_type != 0)
					LogManage.PrintDebug("[PrivateClientHandler].[channelRead] packet_type: " + packet_type + " , Channel ID:"+ getHashCode(ctx)+" , Packet Capacity:"+buff.capacity());
				// The payload is every readable byte after the 4-byte type header.
				read_data = new byte[buff.readableBytes()];
				// The payload is copied into a heap array so it stays valid after the buffer is
				// released in the finally block.
				for(int i=0; i<read_data.length; i++)
				{
					read_data[i] = buff.readByte();
				}	
			} finally {
				//release
				buff.release();
				//ReferenceCountUtil.release
				ReferenceCountUtil.release(msg);
			}
			
			//前4個字節是主協議HeaderId
			if(packet_type == 0)//心跳包
			{
				LogManage.PrintInfo("[PrivateClient].channelRead()  Client 每5秒送  心跳封包, Channel ID:"+getHashCode(ctx));
				// The schedule is one static future, so whichever of this branch or
				// channelRegistered runs first starts it, and later heartbeats never reschedule
				// it; the received heartbeat itself is not passed to any logic.
				if(heartBeat == null) {
					LogManage.PrintError("channelRead()  Private Client 要開始丟  每5秒送  心跳封包");
					heartBeat = ctx.executor().scheduleAtFixedRate(new HeartBeatRunnable(getChannel(ctx)), 5, 5 , TimeUnit.SECONDS);
				}
			}
			else  {
				
				CommonLogic game_logic = null;
				if(!logic_list.containsKey(packet_type))
					LogManage.PrintDebug("[PrivateClient].[channelRead] Channel ID:"+ getHashCode(ctx)+" Logic not found:"+packet_type+", please check if adding game logic using addLogic() before server start");

				// logic_list holds prototypes, and newInstance() gives each packet its own logic
				// object; a null result is reported below instead of executing.
				game_logic = logic_list.get(packet_type).newInstance();
				if(game_logic != null)
				{	
					// Every interceptor's before() runs even after one has asked to skip, and the
					// AFTER pass below runs whether or not executeLogic was skipped, so each
					// BEFORE is paired with an AFTER.
					boolean skipExecuteLogic = triggerLogicExecuteInterceptor(ExecuteLogicInterceptor.ExecuteLogicInterceptorState.BEFORE, packet_type, ctx);
					//可以根據是否攔截  skipTrigger要做什麼事....
					if (!skipExecuteLogic) {
						LogManage.PrintWarring("[PrivateClientHandler].[channelRead] !skipExecuteLogic Logic Type:"+packet_type+"  , Channel ID:"+ getHashCode(ctx)+" ,Protobuf Data:"+read_data.length);
						// The logic receives the payload without the type header, together with
						// the shared client channel wrapper rather than the context.
						game_logic.executeLogic(read_data,getChannel(ctx));
					}
					
					//對應到BEFORE剛好一對一
					triggerLogicExecuteInterceptor(ExecuteLogicInterceptor.ExecuteLogicInterceptorState.AFTER, packet_type, ctx);
				}
				else  {
					LogManage.PrintError("[PrivateClientHandler].[channelRead] packet_type: " + packet_type + " ,CommonLogic is NULL ,"+"麻煩查明 Logic newInstance() 未被實作....Failure!!!");
				}
				
				game_logic =null;
				read_data = null;
			}
		}catch(Exception e) {
			e.printStackTrace();
			LogManage.PrintError("[PrivateClient].channelRead() error!! Msg="+e.getMessage()+", Channel ID:"+ getHashCode(ctx));
		}		
	}
	
	/**
	 * Peers are filtered here: the remote IP is checked first, and a rejected channel is closed
	 * before any CHANNEL_ACTIVE listener sees it. FilterIPAddress reads the address from the
	 * channel itself, so the second argument has no effect.
	 */
	@Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
		try {
			if(ctx == null)
				return;
			
	    	LogManage.PrintInfo("[channelActive] Channel HashCode:" + ctx.toString().hashCode()+" ,  Active!!");
	    	// 不合法的IP (黑名單或不在白名單內) 直接關閉連線
	    	if(!FilterIPAddress(ctx, "")) {
	    		LogManage.PrintError("[PrivateClient].channelActive() IP not allowed, Close!! Channel ID:"+ getHashCode(ctx));
	    		ctx.close();
	    		return;
	    	}
	    	//execute listener
	    	triggerListener(EventTypes.CHANNEL_ACTIVE, ctx);
		}catch(Exception e) {
			e.printStackTrace();
			LogManage.PrintError("[PrivateClient].channelActive() error!! Msg="+e.getMessage());
		}
    }
    
	/**
	 * Only logs and notifies listeners; the wrapper and the heartbeat are cleaned up later, in
	 * channelUnregistered.
	 */
	@Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		try {
			if(ctx == null)
				return;
			LogManage.PrintInfo("[channelInactive] Channel HashCode:"+ getHashCode(ctx)+" ,  Inactive!!");
	    	//execute listener
	    	triggerListener(EventTypes.CHANNEL_INACTIVE, ctx);
		}catch(Exception e) {
			e.printStackTrace();
			LogManage.PrintError("[PrivateClient].channelInactive() error!! Msg="+e.getMessage());
		}
    }
	
	/**
	 * The order matters: addChannel must install the wrapper before the listeners and the
	 * heartbeat run, because both obtain it through getChannel, which returns null until then.
	 * Without it the listeners would be skipped and the heartbeat task would write nothing.
	 */
	@Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
		try {
			if(ctx == null)
				return;
			LogManage.PrintInfo("[channelRegistered] Channel HashCode:"+ getHashCode(ctx)+" ,  Registered!!");
	    	//execute listener
			addChannel(ctx);
	    	triggerListener(EventTypes.CHANNEL_REGISTERED, ctx);
	    	
	    	
	    	if(heartBeat == null) {
				LogManage.PrintError("channelRegistered()  Private Client 要開始丟  每5秒送  心跳封包");
				// The first beat is sent after 5 seconds and then one every 5 seconds on this
				// channel's executor; each is a type-0 packet carrying a fresh timestamp.
				heartBeat = ctx.executor().scheduleAtFixedRate(new HeartBeatRunnable(getChannel(ctx)), 5, 5 , TimeUnit.SECONDS);
			}
	    	
	    	
		}catch(Exception e) {
			e.printStackTrace();
			LogManage.PrintError("[PrivateClient].channelRegistered() error!! Msg="+e.getMessage());
		}
		
    }
    
	/**
	 * Drops the peer IP from nodeList, then notifies CHANNEL_UNREGISTERED listeners while the
	 * wrapper still exists, and only after that closes the wrapper and stops the heartbeat.
	 */
	@Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
		try {
			if(ctx == null)
				return;
	    	//執行到這裡就是連接斷了
			InetSocketAddress address =  (InetSocketAddress)ctx.channel().remoteAddress(); 
			// remoteAddress may be null for a channel that is no longer connected; in that case
			// nodeList is left unchanged.
			if(address != null) {
				String ip = address.getAddress().getHostAddress();
				if(removeNodeList(ip)) {
					LogManage.PrintError("[channelUnregistered] Server IP:"+ip+" 移除 NodeList map  ....Success!!!");
				}
			}
			
	    	//execute listener
			triggerListener(EventTypes.CHANNEL_UNREGISTERED, ctx);
			removeChannel(ctx);
			
			if(heartBeat != null) {
				// cancel(true) interrupts a beat that is in progress, and resetting the field to
				// null lets the next registration or heartbeat packet schedule a new one.
				heartBeat.cancel(true);
				heartBeat = null;
			}
			
		}catch(Exception e) {
			e.printStackTrace();
			LogManage.PrintError("[PrivateClient].channelUnregistered() error!! Msg="+e.getMessage());
		}
    }
	
	/**
	 * Fires after each batch of reads; flush sends anything written to the context without a flush
	 * while the reads were handled.
	 */
	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		if(ctx == null)
			return;
		LogManage.PrintInfo("**********  Channel Read Complete !!" );
		//execute listener
		triggerListener(EventTypes.CHANNEL_READ_COMPLETE, ctx);
		ctx.flush();
    }
	
	/**
	 * Unlike the other events, this one and channelReadComplete have no try block, so a listener
	 * exception propagates to Netty, which routes it to exceptionCaught and the channel is closed.
	 */
	@Override
    public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
    	if(ctx == null)
			return;

		LogManage.PrintInfo("**********  Channel Writability !!" );
		//execute listener
		triggerListener(EventTypes.CHANNEL_WRITABILITY_CHANGED, ctx);
	}    
	
	/**
	 * Notifies the listeners registered for the event in array order and passes each one the
	 * shared wrapper; a missing map, a missing entry or a null wrapper results in no calls.
	 */
	private static void triggerListener(EventTypes event_type, ChannelHandlerContext ctx) {
		if(ctx == null)
			return;

		if(listener_list == null) {
			return;
		}
		if(listener_list.get(event_type) == null) {
			return;
		}
		
    	EventListener[] listeners = listener_list.get(event_type);
    	for(EventListener el:listeners) {
    		NettyClientChannel channel = getChannel(ctx);
    		if(channel != null) {
    			el.notify(channel);	
    		}
    	}    
	}
	
	/**
	 * BEFORE calls interceptors in list order and ORs their skip flags, so flags of false, true
	 * and false give true. AFTER returns false and ignores the flags. A null context or a null
	 * interceptor list returns false without calling anything.
	 */
	private static boolean triggerLogicExecuteInterceptor(ExecuteLogicInterceptor.ExecuteLogicInterceptorState state, int packet_type,ChannelHandlerContext ctx) {
		boolean skipExecuteLogic = false;
		if(ctx == null)
			return skipExecuteLogic;

		if(interceptor_list == null)
			return skipExecuteLogic;
		
		switch (state) {
			case BEFORE:
				for (ExecuteLogicInterceptor interceptor : interceptor_list) {
					interceptor.before(packet_type,getChannel(ctx));
					skipExecuteLogic |= interceptor.getSkipExecuteLogic();		//一旦為true,在也不會是false了....這代表他是覆蓋性質的判斷
				}
				break;
			case AFTER:
				//反向順序呼叫 after
		    	ListIterator<ExecuteLogicInterceptor> it = interceptor_list.listIterator(interceptor_list.size());
		        while (it.hasPrevious()) {
		        	it.previous().after(getChannel(ctx));
		        }
				break;
			default:
				LogManage.PrintWarring("Not Find State Warring!!");
				break;
		}
    	
		return skipExecuteLogic;
	}
    
	/**
	 * Stops the shared heartbeat and closes the channel; closing leads to unregistration, so
	 * channelUnregistered still runs its normal cleanup afterwards.
	 */
	@Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		try {
			if(ctx == null)
				return;
			
			if(heartBeat != null) {
				heartBeat.cancel(true);
				heartBeat = null;
			}
			
			LogManage.PrintError("Exception : "+ cause.getMessage() );
			ctx.close();
		}catch(Exception e) {
			e.printStackTrace();
			LogManage.PrintError("channelUnregistered() error!! Msg="+e.getMessage());
			if(ctx != null) {
				ctx.close();
			}
		}
    }
	
	//addChannel、getChannel、removeChannel
	private static void addChannel(ChannelHandlerContext ctx) {
		try {
			if(ctx == null) {
				return;
			}
			
			// The class holds one wrapper for all connections. The first registration creates it;
			// a registration on a different context closes the old wrapper and replaces it, so the
			// latest connection wins, while the same context registering again keeps it. The
			// wrapper is also stored in the channel attribute NettyServerChannel.CLIENT.
			if(clientChannel == null) {
				clientChannel = new NettyServerChannel(ctx);
				ctx.attr(NettyServerChannel.CLIENT).set(clientChannel);
			}else {
				//原本的 channel跟 now ctx不是同一個 ctx 我們要把原本的現在的關閉掉....
				if(!((NettyServerChannel)clientChannel).getContext().equals(ctx)) {
					clientChannel.close();
					clientChannel = null;
					clientChannel = new NettyServerChannel(ctx);
					ctx.attr(NettyServerChannel.CLIENT).set(clientChannel);
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
			LogManage.PrintError("addChannel() error!! Msg="+e.getMessage());
			if(ctx != null) {
				ctx.close();
			}
		}
	}
	
	/**
	 * The context is used only for the null check; every context gets the same static wrapper,
	 * whichever connection it belongs to.
	 */
	private static NettyClientChannel getChannel(ChannelHandlerContext ctx) {
		try {
			if(ctx == null)
				return null;

			if(clientChannel == null) {
				return null;
			}
			return clientChannel;
		}catch(Exception e) {
			e.printStackTrace();
			LogManage.PrintError("getChannel() error!! Msg="+e.getMessage());
			if(ctx != null) {
				ctx.close();
			}
			return null;
		}
	}
	
	/**
	 * Public, context-free access to the same static wrapper; it returns null before the first
	 * registration and after removeChannel has cleared it.
	 */
	public static NettyClientChannel getClientChannel() {
		try {
			if(clientChannel == null) {
				return null;
			}
			return clientChannel;
		}catch(Exception e) {
			e.printStackTrace();
			LogManage.PrintError("getChannel() error!! Msg="+e.getMessage());
			return null;
		}
	}
	
	/**
	 * Closes and clears the wrapper only when it belongs to this context, so unregistering a
	 * connection that was already replaced leaves the newer wrapper intact; the context itself is
	 * closed in every case.
	 */
	private static void removeChannel(ChannelHandlerContext ctx) {
		try {
			if(ctx == null)
				return;

			if(clientChannel == null) {
				return;
			}
			
			if(((NettyServerChannel)clientChannel).getContext().equals(ctx)) {
				clientChannel.close();
				clientChannel = null;
			}
			ctx.close();
		}catch(Exception e) {
			e.printStackTrace();
			LogManage.PrintError("removeChannel() error!! Msg="+e.getMessage());
			ctx.close();
		}
	}
	
	/**
	 * Only exact matches count here, unlike the prefix matching of the IP lists; an empty IP or a
	 * null list gives false, and a null IP throws inside and is also reported as false.
	 */
	@SuppressWarnings("unused")
	private static boolean CheckNodeList(String ip) {
		try {
			if(ip.isEmpty()) {
				return false;
			}
			
			if(nodeList == null) {
				return false;
			}
			
			if(!nodeList.contains(ip)) {
				return false;				
			}
			
			return true;
		}catch(Exception e) {
			e.printStackTrace();
			LogManage.PrintError("CheckNodeList() error!! Msg="+e.getMessage());
			return false;
		}
	}
	
	/**
	 * Creates the list on first use and appends without checking for duplicates; since
	 * removeNodeList removes one occurrence per call, an IP added twice survives one
	 * unregistration.
	 */
	@SuppressWarnings("unused")
	private static boolean addNodeList(String ip) {
		try {
			if(ip.isEmpty()) {
				return false;
			}
			
			if(nodeList == null) {
				nodeList = new CopyOnWriteArrayList<String>();
			}
			nodeList.add(ip);
			return true;
		}catch(Exception e) {
			e.printStackTrace();
			LogManage.PrintError("addNodeList() error!! Msg="+e.getMessage());
			return false;
		}
	}
	
	private static boolean removeNodeList(String ip) {
		try {
			if(nodeList == null) {
				return false;
			}
			
			if(!nodeList.contains(ip)) {
				return false;
			}
			nodeList.remove(ip);
			return true;
		}catch(Exception e) {
			e.printStackTrace();
			LogManage.PrintError("removeNodeList() error!! Msg="+e.getMessage());
			return false;
		}
	}
	
	/**
	 * The blacklist wins over the whitelist, so an address that matches both is rejected. Any
	 * failure, such as a null or non-IP remote address, yields false, and channelActive then
	 * closes the connection.
	 */
	public static boolean FilterIPAddress(ChannelHandlerContext ctx , String ip) {
		boolean result = false;
		
		//判斷是否是不合法的IP連進來
		try {
			if(ctx == null)
				return result;
			InetSocketAddress address =  (InetSocketAddress)ctx.channel().remoteAddress();
			ip = address.getAddress().getHostAddress();
			LogManage.PrintInfo("[FilterIPAddress] IP:"+ip);

			if (CheckBlackList(ip))
				return false;

			if (CheckWhiteList(ip)) {
				return true;
			}else {
				return false;
			}
			
		}catch(Exception e) {
			e.printStackTrace();
			LogManage.PrintError("FilterIPAddress() error!! Msg="+e.getMessage());
			return result;
		}
	}
	
	//FilterIPAddress models.
	public static boolean CheckWhiteList(String ip) {
		try {
			
			if(ip.isEmpty()) {
				LogManage.PrintError("[PrivateClient].[CheckWhiteList] 檢查 IP Address is Empty");
				return false;
			}
			
			// A null whitelist means no restriction, whereas an empty list admits nothing because
			// neither contains nor the loop below can match.
			if(ip_WhiteList == null) {
				return true;
			}
			
			if(ip_WhiteList.contains(ip)) {
				return true;
			}
			
			//確認目前字串是否存在現有白名單裡面 包含只有1串字串開頭一樣,user就能接受
			ListIterator<String> it = ip_WhiteList.listIterator();
			String checkString = "";
	        while (it.hasNext()) {
	        	checkString = it.next();
	        	if(checkString.isEmpty()) {
					continue;
				}
				if(checkString.length() >= ip.length()) {
					continue;
				}
				if(ip.indexOf(checkString) == 0 && PrivateServerHandler.endsAtSegmentBoundary(ip, checkString)){
					return true;
		        }
        	}
			return false;
		}catch(Exception e) {
			e.printStackTrace();
			LogManage.PrintError("CheckWhiteList() error!! Msg="+e.getMessage());
			return false;
		}
	}
	
	/**
	 * Every early exit here means "not blocked": an empty IP, a null list or an exception all
	 * return false, so the address is then decided by the whitelist alone.
	 */
	public static boolean CheckBlackList(String ip) {
		try {
			if(ip.isEmpty()) {
				return false;
			}
			
			if(ip_BlackList == null) {
				return false;
			}
			
			if(ip_BlackList.contains(ip)) {
				return true;
			}
			
			//確認目前字串是否存在現有黑名單裡面 包含只有1串字串開頭一樣,就視為黑名單
			ListIterator<String> it = ip_BlackList.listIterator();
			String checkString = "";
	        while (it.hasNext()) {
	        	checkString = it.next();
	        	if(checkString.isEmpty()) {
					continue;
				}
				// This uses the same strict-prefix rule as the whitelist. Any blacklisted entry
				// that is a shorter leading part of the IP, ending at a segment boundary, rejects it.
				if(checkString.length() >= ip.length()) {
					continue;
				}
				if(ip.indexOf(checkString) == 0 && PrivateServerHandler.endsAtSegmentBoundary(ip, checkString)){
					return true;
		        }
        	}
			return false;
		}catch(Exception e) {
			e.printStackTrace();
			LogManage.PrintError("CheckBlackList() error!! Msg="+e.getMessage());
			return false;
		}
	}
	
	//==========================================Modulz=====================================================
	//心跳封包
	private class HeartBeatRunnable implements Runnable{

		/**
		 * The channel is captured when the task is scheduled, so a running schedule keeps writing
		 * to that wrapper even after addChannel has replaced the static one.
		 */
		private NettyClientChannel channel = null;
	
		public HeartBeatRunnable(NettyClientChannel channel) {
			this.channel = channel;
		}		    
		
		@Override
		public void run() {
			
			// Sends the packet as type 0, the same type channelRead treats as a heartbeat, with
			// the serialized timestamp as the payload.
			if(channel != null) {
				channel.write(0, buildHeatBeat());
			}
		}
	}

	/**
	 * Builds a HeartBeatTask message that carries only the current time in milliseconds; any
	 * failure returns null instead of throwing out of the scheduled task.
	 */
	private byte[] buildHeatBeat() {
		try {
			HeartBeatTaskProtos.HeartBeatTask.Builder sendPacket = HeartBeatTaskProtos.HeartBeatTask.newBuilder();
			if(sendPacket == null)
				return null;

			sendPacket.setSysTime(System.currentTimeMillis());
			byte[] data = sendPacket.build().toByteArray();
			sendPacket.clear();
			LogManage.PrintError("[PrivateClientHandler].buildHeatBeat() ByteArray Length:"+data.length);
			return data;
		}catch(Exception e) {
			e.printStackTrace();
			LogManage.PrintError("buildHeatBeat() error!! Msg="+e.getMessage());
			return null;
		}
	}
	
	/**
	 * Labels a context in the logs by the hash of its toString(); different contexts can collide,
	 * so the value suits log lines but cannot identify a channel. It returns -1 for a null context
	 * or on failure.
	 */
	public static int getHashCode(ChannelHandlerContext ctx) {
		try {
			int hashcode = -1;
			if (ctx == null)
				return hashcode;

			hashcode = ctx.toString().hashCode();
			LogManage.PrintInfo("[getHashCode] getHashCode HashCode:" + hashcode + " ...Success!!!");
			return hashcode;
		} catch (Exception ex){
			LogManage.PrintError("getHashCode failed:" + ex.getMessage()); 
		}
		return -1;
	}
}
