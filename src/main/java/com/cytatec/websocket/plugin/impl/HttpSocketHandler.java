/*
 * Runs a Netty inbound handler that upgrades HTTP requests to WebSocket connections and hands each
 * data frame to a logic object looked up through LogicManage. On registration each context gets a
 * NettyServerChannel wrapper, which is stored in a static map shared by all handler instances and
 * also attached to the context's CLIENT attribute. Lifecycle events pass that wrapper to the
 * listeners registered for the event type. Binary frames are routed by a leading integer type, and
 * text frames by the "Name" field of a JSON object. Both routes run the interceptor list before
 * and after the logic, and the static listener and interceptor collections stay null, with no
 * effect, until something outside assigns them.
 */
package com.cytatec.websocket.plugin.impl;

import com.alibaba.fastjson.JSON;
import com.cytatec.channel.NettyClientChannel;
import com.cytatec.interceptor.ExecuteLogicInterceptor;
import com.cytatec.netty.server.channel.impl.NettyServerChannel;
import com.cytatec.netty.util.LogManage;
import com.cytatec.netty.util.LogicManage;
import com.cytatec.server.event.EventListener;
import com.cytatec.server.event.EventTypes;
import com.cytatec.server.logic.CommonLogic;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.util.CharsetUtil;
import io.netty.util.internal.chmv8.ConcurrentHashMapV8;

import java.nio.charset.StandardCharsets;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One instance keeps its own handshaker, so the handshake and the later close frame must reach the
 * same instance; channel, listener and interceptor state is static and shared by every instance.
 */
public class HttpSocketHandler extends SimpleChannelInboundHandler<Object> {
	/**
	 * Maps each event type to the listeners notified, in array order, when that event fires;
	 * triggerListener returns early while this is null or has no entry for the type.
	 */
	public static ConcurrentHashMapV8<EventTypes, EventListener[]> listener_list = null;
	private static final String WEBSOCKET_PATH = "/websocket";
	public static CopyOnWriteArrayList<String> ip_WhiteList = null;
	public static CopyOnWriteArrayList<String> ip_BlackList = null;
	/**
	 * Interceptors run in list order before a logic executes and in reverse order after it; the
	 * copy-on-write list lets iteration proceed while other threads add or remove entries.
	 */
	public static CopyOnWriteArrayList<ExecuteLogicInterceptor> interceptor_list = null;
	/**
	 * Keyed by the handler context rather than the Netty channel; an entry exists from
	 * channelRegistered until channelUnregistered, which is what channelSize counts.
	 */
	private static ConcurrentHashMapV8<ChannelHandlerContext, NettyClientChannel> channelMap = new ConcurrentHashMapV8<ChannelHandlerContext, NettyClientChannel>(16384);
    private WebSocketServerHandshaker handshaker = null;
    
    /**Event**/
    // override
  	// 為ChannelInitializer 的handler 被加到ChannelPipeline 後，就執行。
  	// 意為已建立TCP連線，處於活躍狀態。
  	public void channelActive(ChannelHandlerContext ctx) throws Exception {
  		/**
  		 * TEST
  		 */
  		LogManage.PrintError("**********  Channel Active !! Channel HashCode:"+ctx.toString().hashCode());
  		
  		// The listener only receives the wrapper found in channelMap, so this event reaches
  		// listeners only if channelRegistered already ran for this context.
  		if(ctx != null)
  			triggerListener(EventTypes.CHANNEL_ACTIVE, ctx);
  	}
  	
  	// override
  	// 與channelActive() 相反，意為已建立TCP連線即關閉了，或與遠端連線斷開。(TCP 三方斷開或己方斷開)
  	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		/**
		 * TEST
		 */
		LogManage.PrintError("**********  Channel Inactive !! Channel HashCode:"+ctx.toString().hashCode());
		
		if(ctx != null)
			triggerListener(EventTypes.CHANNEL_INACTIVE, ctx);
  	}
  	
  	// override
  	// 當Pipeline 被對應一個EventLoop 上，channelRegistered() 會在channelActive() 之前被執行，
  	// 即先建立了Channel 邏輯綁定後，才TCP3 步驟的建立連線。
  	public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
		/**
		 * TEST
		 */
		LogManage.PrintError("**********  Channel Registered !! Channel HashCode:"+ctx.toString().hashCode());
  		
  		if(ctx != null){
			// The wrapper must be in the map before the event fires, because triggerListener
			// passes the looked-up wrapper and skips listeners when the lookup returns null.
			addChannel(ctx);
  			triggerListener(EventTypes.CHANNEL_REGISTERED, ctx);
  		}
  	}
  	
  	// override
  	// 與channelRegistered() 相反，Channel 已與EventLoop 建立Channel 的解除註冊綁定，即解除ChannelPipeline 與EventLoop 對應關係。
  	public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
  		/**
  		 * TEST
  		 */
  		LogManage.PrintError("**********  Channel Unregistered !! Channel HashCode:"+ctx.toString().hashCode());
  		
  		if(ctx != null){
  			// Listeners are notified before the entry is removed so they still receive this
  			// connection's wrapper; swapping the two lines would silently skip every listener.
  			triggerListener(EventTypes.CHANNEL_UNREGISTERED, ctx);
  			removeChannel(ctx);
  		}
  	}
  	
  	// override
  	// 處理完本次所Read 的資料讀取動作，通知Handler 此次讀取流程已結束。
  	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
  		/**
		 * TEST
		 */
		LogManage.PrintError("**********  Channel Read Complete !! Channel HashCode:"+ctx.toString().hashCode());
  		
  		if(ctx != null){
  			// Pending writes that were not flushed when made, such as the pong written for a ping
  			// frame, go out here once per read batch.
  			ctx.flush();
  			triggerListener(EventTypes.CHANNEL_READ_COMPLETE, ctx);
  		}
  	}
  	
  	// override
  	// Channel 的狀態從unwritable 與writable 間切換狀態，狀態切換時會return true or false，
  	// 當Channel 出現為unwritable 時，回傳false，此時代表Buffer 已滿，資料寫入過多，建議先暫停送出資料，避免消耗掉系統記憶體資源，
  	// 在逾時前若有變回writable 的話，會回傳true，此時可以再次呼叫Channel 的write() 送出資料，
  	// 可搭配超時的Task，如果在超時前，Buffer 依然writable 時，可自行決定後續要繼續送，重置timeout 計時或捨棄資料或拖慢資料的送出頻率或關閉連線的行為處理。
  	public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
  		/**
		 * TEST
		 */
  		LogManage.PrintError("**********  Channel Writability Changed !! Channel HashCode:"+ctx.toString().hashCode());
  		
  		if(ctx != null)
			triggerListener(EventTypes.CHANNEL_WRITABILITY_CHANGED, ctx);
  	}
  	
  	/**
  	 * An exception thrown by one listener leaves the loop through the outer catch, so the
  	 * listeners after it are not notified for that event.
  	 */
  	private static void triggerListener(EventTypes event_type, ChannelHandlerContext ctx){
    	try{
    		//無樣板
    		if(ctx == null)
    			return ;
    		//無註冊
    		if(listener_list == null)
       			return ;
    		//無註冊
    		if(listener_list.get(event_type) == null)
       			return ;
        	
        	EventListener[] listeners = listener_list.get(event_type);

        	if(listeners != null){
        		for (EventListener el: listeners) {
        			// The wrapper is looked up again for each listener, so a null entry skips that
        			// listener instead of passing null.
        			NettyClientChannel channel = getChannel(ctx);
    				if(channel != null)
    					el.notify(channel);
                }  
        	}else{
        		return ;
        	}
    	}catch(Exception e){
    		e.printStackTrace();
    		LogManage.PrintError("[triggerListener] error!! Msg="+e.getMessage());
    	}
    }
  	
  	/**
  	 * Returns true only when some interceptor asks to skip, and returns false on any exception, so
  	 * a failing interceptor does not stop the logic from running.
  	 */
  	private static boolean triggerLogicExecuteInterceptor(ExecuteLogicInterceptor.ExecuteLogicInterceptorState state, Object packet_name, ChannelHandlerContext ctx){
    	try{
    		boolean skipExecuteLogic = false;
    		//無註冊
    		if(interceptor_list == null)
       			return skipExecuteLogic;
    		//無樣板
    		if(ctx == null)
    			return skipExecuteLogic;
        	switch(state){
				case BEFORE:
		        	// The skip flags are OR-ed together. For example, with interceptors A, B and C
		        	// where only B reports skip, all three before() calls still run and the result
		        	// is true.
		        	for (ExecuteLogicInterceptor interceptor: interceptor_list) {
							//最前面開始執行
							if(packet_name instanceof Integer)
								interceptor.before((Integer)packet_name, getChannel(ctx));
							else
								interceptor.before((String)packet_name, getChannel(ctx));
							//若有任意中攔截行為...則skip......
							skipExecuteLogic |= interceptor.getSkipExecuteLogic();
		                }
		        break;
				case AFTER:
					// The iterator starts past the last element and walks backwards, so with A, B
					// and C the after() calls run as C, B, A, mirroring the before order. after()
					// runs even when the logic was skipped.
					ListIterator<ExecuteLogicInterceptor> it = interceptor_list.listIterator(interceptor_list.size()); 

					while (it.hasPrevious()) { 
						//最後面開始執行
			        	it.previous().after(getChannel(ctx));
					}
				break;
				default:
					LogManage.PrintWarring("Not Find State Warring!!");
				break;
			}
        	return skipExecuteLogic;
    	}catch(Exception e){
    		e.printStackTrace();
    		LogManage.PrintError("[triggerLogicExecuteInterceptor] error!! Msg="+e.getMessage());
    		return false;
    	}
    }
  	
  	/**
  	 * Closing the context also ends the connection's lifecycle, and Netty then fires the inactive
  	 * and unregistered events that remove its map entry.
  	 */
  	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause){
    	try{
    		//regular open/close 
            LogManage.PrintError("Exception : "+cause.getMessage());
    		cause.printStackTrace();
    		if(ctx!=null)
    			ctx.close();
    	}catch(Exception e){
    		e.printStackTrace();
    		LogManage.PrintError("[exceptionCaught] error!! Msg="+e.getMessage());
    		if(ctx!=null)
    			ctx.close();
    	}
    }
    
    private void addChannel(ChannelHandlerContext ctx) {
        try{
            if(ctx == null)
                return ;
            // A context that is registered again gets a fresh wrapper instead of reusing the old
            // one.
            if(channelMap.containsKey(ctx)){
            	channelMap.remove(ctx);
            }
            NettyClientChannel channel = new NettyServerChannel(ctx);
            if(channel != null){
            	// The wrapper is reachable both through the context attribute and through
            	// channelMap; removeChannel clears only the map entry.
            	ctx.attr(NettyServerChannel.CLIENT).set(channel);
            	channelMap.put(ctx, channel);
            }
        }catch(Exception e){
            e.printStackTrace();
            LogManage.PrintError("[addChannel] error!! Msg="+e.getMessage());
            if(ctx!=null)
                ctx.close();
        }
    }
    
    private static NettyClientChannel getChannel(ChannelHandlerContext ctx) {
        try{
            if(ctx == null)
                return null;
            return channelMap.get(ctx);
        }catch(Exception e){
            e.printStackTrace();
        	 LogManage.PrintError("[getChannel] error!! Msg="+e.getMessage());
            return null;
        }
    }
    
    /*For outside....use get All Channels and UnLock ctx*/
  	public NettyClientChannel getChannelByHashID(int hashId) {
        try{
        	// Linear scan over every connection, comparing each wrapper's getHashCode value; it
        	// returns the first match, or null when the map is empty or nothing matches.
        	if(channelMap.size() >= 1){
        		Set<Map.Entry<ChannelHandlerContext, NettyClientChannel>> entSet = channelMap.entrySet();
        		for(Map.Entry<ChannelHandlerContext, NettyClientChannel> eEntry: entSet){
        			if(eEntry.getValue() != null)
        			if(eEntry.getValue().getHashCode().intValue() == hashId){
        				return eEntry.getValue();
        			}
        		}
        	}
            return null;
        }catch(Exception e){
            e.printStackTrace();
        	 LogManage.PrintError("[getChannelByHashID] error!! Msg="+e.getMessage());
            return null;
        }
    }
  	
  	private void removeChannel(ChannelHandlerContext ctx) {
        try{
            if(ctx == null)
                return ;
            channelMap.remove(ctx);
        }catch(Exception e){
            e.printStackTrace();
            LogManage.PrintError("[removeChannel] error!! Msg="+e.getMessage());
            if(ctx!=null)
                ctx.close();
        }
    }

	public static int channelSize() {
		return channelMap.size();
	}
    
    /**
     * Returns the hash of the context's string form, the same value logged by the lifecycle
     * methods, and -1 for a null context or when that fails.
     */
    public static int getHashCode(ChannelHandlerContext ctx) {
        try {
            if(ctx == null)
                    return -1;
            LogManage.PrintInfo("[getHashCode] getHashCode HashCode:"+ctx.toString().hashCode()+" ...Success!!!");
            return ctx.toString().hashCode();
        }catch(Exception ex){
            LogManage.PrintError("getHashCode failed:" + ex.getMessage());
            return -1;
        }
    }
    
    @Override
  	protected void channelRead0(ChannelHandlerContext ctx,Object msg) throws Exception{
    	try{
	        LogManage.PrintError("[HttpSocketHandler].[channelRead0] Step[1]...Checking");
	        // Any message that is not a full HTTP request is cast to a WebSocket frame; another
	        // type throws ClassCastException, which the catch below only logs.
	        if(msg instanceof FullHttpRequest){
	        	LogManage.PrintError("[HttpSocketHandler].[channelRead0] Step[2]:msg instanceof FullHttpRequest ...Checking");
	            handleHttpRequest(ctx,(FullHttpRequest)msg);
	        }else{
		        LogManage.PrintError("[HttpSocketHandler].[channelRead0] Step[3]:msg instanceof WebSocketframe ...Checking");
	            handleWebSocketFrame(ctx,(WebSocketFrame)msg);
	        }
    	}catch(Exception e){
            LogManage.PrintError("[HttpSocketHandler].[channelRead0] Excption:" + e.getMessage());
        }
    }
  	
  	private void handleHttpRequest(ChannelHandlerContext ctx, FullHttpRequest req) throws Exception {
  		try{
	        // Requests that failed to decode, or whose Upgrade header is not exactly "websocket",
	        // get a 400 response; sendHttpResponse then closes the connection because the status
	        // is not 200.
	        if (!req.decoderResult().isSuccess()|| (!"websocket".equals(req.headers().get("Upgrade")))){
	            sendHttpResponse(ctx, req, new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_REQUEST));
	            return;
	        }
	
	        // Builds a handshaker for the computed ws/wss URL with no subprotocols, extensions
	        // allowed, and a maximum frame payload of 5 * 1024 * 1024 = 5,242,880 bytes.
	        WebSocketServerHandshakerFactory wsFactory = new WebSocketServerHandshakerFactory(getWebSocketLocation(req), null, true, 5 * 1024 * 1024);
	        handshaker = wsFactory.newHandshaker(req);
	        // A null handshaker means the client's WebSocket version is not one the factory
	        // supports, so the client gets the standard unsupported-version reply.
	        if (handshaker == null) {
	            WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel());
	        } else {
	            handshaker.handshake(ctx.channel(), req);
	        }
       }catch(Exception e){
           LogManage.PrintError("[HttpSocketHandler].[handleHttpRequest] Excption:" + e.getMessage());
        }
    }
  	
  	private void handleWebSocketFrame(ChannelHandlerContext ctx, WebSocketFrame frame) throws Exception {
  		try{
	        // Check for closing frame
	        if (frame instanceof CloseWebSocketFrame) {
	            // retain() is needed because handshaker.close releases the frame it is given,
	            // while SimpleChannelInboundHandler also releases the message after channelRead0
	            // returns.
	            handshaker.close(ctx.channel(), (CloseWebSocketFrame) frame.retain());
	            return;
	        }
	        if (frame instanceof PingWebSocketFrame) {
	            // The pong reuses the ping's payload, so it is retained for the same
	            // double-release reason; the write is not flushed here but in channelReadComplete.
	            ctx.channel().write(new PongWebSocketFrame(frame.content().retain()));
	            return;
	        }
	        if (frame instanceof BinaryWebSocketFrame) {
	            handleBinaryWebSocketFrame(ctx, frame);
	            return;
	        }
	        if (!(frame instanceof TextWebSocketFrame)) {
	            throw new UnsupportedOperationException(String.format("[HttpSocketHandler].[handleWebSocketFrame] %s frame types not supported", frame.getClass().getName()));
	        }
	        // JSON packet
	        String request = ((TextWebSocketFrame) frame).text();
	        LogManage.PrintError(String.format("[HttpSocketHandler].[handleWebSocketFrame] channel id:%d received %s", ctx.channel().toString().hashCode(), request));
	        handleJSONTextWebSocketFrame(ctx, request);
		}catch(Exception e){
            LogManage.PrintError("[HttpSocketHandler].[handleWebSocketFrame] Excption:" + e.getMessage());
        }
    }
  	
  	private static void sendHttpResponse(ChannelHandlerContext ctx, FullHttpRequest req, FullHttpResponse res) {
  		try{
	        // Generate an error page if response getStatus code is not OK (200).
	        if (res.status().code() != 200) {
	            ByteBuf buf = Unpooled.copiedBuffer(res.status().toString(), CharsetUtil.UTF_8);
	            res.content().writeBytes(buf);
	            buf.release();
	            HttpUtil.setContentLength(res, res.content().readableBytes());
	        }
			
	        // Send the response and close the connection if necessary.
	        ChannelFuture f = ctx.channel().writeAndFlush(res);
	        // The connection is closed after the write completes when the request is not
	        // keep-alive or the status is not 200, so every error response ends the connection.
	        if (!HttpUtil.isKeepAlive(req) || res.status().code() != 200) {
	        	LogManage.PrintError("[HttpSocketHandler].[sendHttpResponse] Connection: Keep Alive Type:"+HttpUtil.isKeepAlive(req)+",不是 Keep-Alive...給於斷線!!!");
	            f.addListener(ChannelFutureListener.CLOSE);
	        }
  		}catch(Exception e){
            LogManage.PrintError("[HttpSocketHandler].[sendHttpResponse] Excption:" + e.getMessage());
        }
    }
  	
  	private static String getWebSocketLocation(FullHttpRequest req) {
        String location =  req.headers().get(HttpHeaderNames.HOST) + WEBSOCKET_PATH;
        if (WebSocketServerPlugin.SSL) {
            return "wss://" + location;
        } else {
            return "ws://" + location;
        }
    }
  	
  	private void handleBinaryWebSocketFrame(ChannelHandlerContext ctx, WebSocketFrame frame) throws Exception {
        try{
        	//CHECK EMPTY
            if (ctx == null || frame == null){
                    return;
            }
            
            // The payload layout is a 4-byte big-endian packet type followed by the body. A
            // 10-byte payload gives a type from bytes 0–3 and a 6-byte read_data array.
            ByteBuf buff = ((BinaryWebSocketFrame) frame).content();
            // The extra retain is paired with the release in the finally block, so the frame's
            // reference count ends where it started even if readInt throws.
            buff.retain();
            int packet_type;
            byte[] read_data;
            try{
                // A payload shorter than 4 bytes makes readInt throw IndexOutOfBoundsException,
                // which reaches the outer catch and is only logged.
                packet_type = buff.readInt();
                LogManage.PrintDebug("[NettyServerHandler].[channelRead] packet_type: "+packet_type+" , Channel ID:"+getHashCode(ctx)+" , Packet Capacity:" +buff.capacity());
                read_data = new byte[buff.readableBytes()]; //readable 會自動減...
                for(int i = 0 ; i < read_data.length ; i++){
                      read_data[i] = buff.readByte();
                }
            }finally{
                buff.release();
            }
            // A missing type is only logged here; control still continues to getExecuteLogic.
            if(!LogicManage.logicContains(packet_type)){
            	LogManage.PrintError("[HttpSocketHandler].[handleBinaryWebSocketFrame] Channel ID:"+getHashCode(ctx)+", Logic not found Type:"+packet_type+", please check if adding game logic using addLogic() before server start");
            }
            // A new logic instance is created for every frame, so logic objects hold no state
            // between packets.
            CommonLogic game_logic = LogicManage.getExecuteLogic(packet_type).newInstance();
            if(game_logic != null){
                boolean skipExecuteLogic = triggerLogicExecuteInterceptor(ExecuteLogicInterceptor.ExecuteLogicInterceptorState.BEFORE, packet_type, ctx);
                if(!skipExecuteLogic){
                    // The logic receives only the bytes after the type prefix, together with the
                    // wrapper registered for this context.
                    game_logic.executeLogic(read_data, getChannel(ctx));
                }
                triggerLogicExecuteInterceptor(ExecuteLogicInterceptor.ExecuteLogicInterceptorState.AFTER, packet_type, ctx);
            }else{
                LogManage.PrintError("[HttpSocketHandler].[handleBinaryWebSocketFrame] packet_type: "+packet_type+" ,CommonLogic is NULL ,麻煩查明 Logic newInstance() 未被實作....Failure!!!");
            }
        }catch(Exception e){
        	e.printStackTrace();
        	 LogManage.PrintError("[NettyServerHandler].[channelRead] error!! Msg="+e.getMessage());
        }
    }
  	
  	private void handleJSONTextWebSocketFrame(ChannelHandlerContext ctx, String request) throws Exception {
  		try{
            //CHECK EMPTY
            if(ctx == null || request.isEmpty()){
                    return ;
            }
            //Cast
            Map<String, Object> json_map = (Map<String, Object>) JSON.parse(request);
            // An empty object such as "{}" is ignored without calling any logic or interceptor.
            if(!json_map.isEmpty()){
                //GET NAME
                String packet_class = (String)json_map.get("Name");
                LogManage.PrintError("[NettyServerHandler].[handleJSONTextWebSocketFrame] JSON NAME:"+packet_class);
                //CHECK EXIST
                LogManage.PrintError("[NettyServerHandler].[handleJSONTextWebSocketFrame] Handle Class Name:" + packet_class+",  text:"+request);
                if(!LogicManage.jsonLogicContains(packet_class)){
                	LogManage.PrintError("[NettyServerHandler].[handleJSONTextWebSocketFrame] Channel ID:"+getHashCode(ctx)+", Logic not found Class Name:"+packet_class+", please check if adding game logic using addLogic() before server start");
                }
                CommonLogic game_logic = LogicManage.getJsonExecuteLogic(packet_class).newInstance();
                if(game_logic != null){
                    LogManage.PrintError("[NettyServerHandler].[handleJSONTextWebSocketFrame] Logic Name = "+game_logic.getLogicName()+" , Channel ID:"+getHashCode(ctx));
                    boolean skipExecuteLogic = triggerLogicExecuteInterceptor(ExecuteLogicInterceptor.ExecuteLogicInterceptorState.BEFORE, packet_class, ctx);
                    if(!skipExecuteLogic){
	                    LogManage.PrintError("[HttpSocketHandler].[handleJSONTextWebSocketFrame].[0] !skipExecuteLogic Logic Class Name:"+packet_class+"  , Channel ID:"+getHashCode(ctx)+" ,Capacity:"+request.length());
	                    LogManage.PrintError("[HttpSocketHandler].[handleJSONTextWebSocketFrame] ExecuteLogic Logic Class Name:"+game_logic.getLogicName()+",...In!!");
	                    // Unlike the binary path, the logic receives the whole original JSON text
	                    // encoded as UTF-8, not the parsed map and not just a field of it.
	                    game_logic.executeLogic(request.getBytes(StandardCharsets.UTF_8), getChannel(ctx));
	                    LogManage.PrintError("[HttpSocketHandler].[handleJSONTextWebSocketFrame] ExecuteLogic Logic Class Name:"+game_logic.getLogicName()+",...out!!");
                    }else{
          	            LogManage.PrintError("[HttpSocketHandler].[handleJSONTextWebSocketFrame][1] skipExecuteLogic Logic Class Name:"+packet_class+"  , Channel ID:"+getHashCode(ctx)+" ,Capacity:"+request.length());
                    }
                    // The after-interceptors run whether or not the logic was skipped, so each
                    // before pass is matched by one after pass.
                    triggerLogicExecuteInterceptor(ExecuteLogicInterceptor.ExecuteLogicInterceptorState.AFTER, packet_class, ctx);
                }else{
                    LogManage.PrintError("[HttpSocketHandler].[channelRead] Class Name: "+packet_class+" ,CommonLogic is NULL ,麻煩查明 Logic newInstance() 未被實作....Failure!!!");
                }
                game_logic = null;
            }
	    }catch(Exception e){
	    	e.printStackTrace();
	    	 LogManage.PrintError("[NettyServerHandler].[channelRead] error!! Msg="+e.getMessage());
	    }
    }
}
