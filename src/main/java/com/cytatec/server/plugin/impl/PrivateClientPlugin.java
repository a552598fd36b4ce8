/*
 * Keeps one outgoing TCP connection to a configured host and port on a background daemon thread,
 * and reconnects five seconds after each failed attempt or closed connection. startClient or
 * StartClient stores the target in static fields and starts a PrivateNioClient thread. Its run
 * method builds a Netty client with 2-byte length-prefixed framing and blocks until the channel
 * closes, then calls Reconnect, which queues a delayed restart. The remaining methods fill static
 * registries on PrivateClientHandler: logic objects keyed by action ID, event listeners,
 * interceptors and IP allow and deny lists. Every instance shares these registries, and each is
 * created on its first add.
 */
package com.cytatec.server.plugin.impl;

import com.cytatec.channel.NettyClientChannel;
import com.cytatec.interceptor.ExecuteLogicInterceptor;
import com.cytatec.netty.util.LogManage;
import com.cytatec.server.event.EventListener;
import com.cytatec.server.event.EventTypes;
import com.cytatec.server.logic.CommonLogic;
import com.cytatec.server.plugin.ServerPlugin;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PrivateClientPlugin implements ServerPlugin {
	private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private static ScheduledFuture<?> scheduleFuture = null;
	private static List<ChannelFuture> futures = new CopyOnWriteArrayList<ChannelFuture>();
	private static InetSocketAddress  targetSocketAddress = null;
	private static EventLoopGroup boss_group = null;
	private static EventLoopGroup worker_group = null;
	/**
	 * Threads per connect attempt; for example, 4 available processors give 8 event loop threads.
	 */
	private static Integer client_worker_group_num = Runtime.getRuntime().availableProcessors() * 2;
	
	/**
	 * Starting values for the target, replaced by each startClient call and by StartClient with a
	 * non-null address.
	 */
	private static String                                    targetIP = "localhost";    
	private static Integer                                   targetPort = 8080; 	

	
	public static String getTargetIP(){
		return targetIP;
	}
	
    /**
     * Returns the value just stored, which lets callers chain it.
     */
    public static String setTargetIP(String ip){
    	targetIP = ip;
    	return targetIP;
    }
	
	public static Integer getTargetPort(){
		return targetPort;
	}
	
    public static Integer setTargetPort(Integer port){
    	targetPort = port;
    	return targetPort;
    }
	
	public static InetSocketAddress getTargetSocketAddress(){
		return targetSocketAddress;
	}
	
	public static InetSocketAddress setTargetSocketAddress(InetSocketAddress socket_address){
		targetSocketAddress = socket_address;
		return targetSocketAddress;
	}
	/**
	 * clientThread is static, so every instance shares it, while executor is per instance;
	 * Reconnect runs on the executor of the instance whose thread requested it.
	 */
	private static Thread clientThread = null;   
    private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

    @Override
    public void startServer(int port,int bossGroupNum,int workerGroupNum) throws Exception {
    	LogManage.PrintInfo("PrivateClientPlugin.startServer()!!");
    }
    
    @Override
    public void StartServer(InetSocketAddress socket_address,int bossGroupNum,int workerGroupNum) throws Exception {
    	LogManage.PrintInfo("PrivateClientPlugin.StartServer()!!");
    }
   
    @Override
    public void startClient(String ip,int port) throws Exception {
        LogManage.PrintInfo("PrivateClientPlugin.startClient()!!");
        // Any earlier client thread is stopped, and waited for, before a new one starts, so only
        // one client thread is tracked at a time.
        if(clientThread != null){
        	clientThread.stop();
        	clientThread.join();
        	clientThread = null;
        }
    	clientThread = new Thread(new PrivateNioClient(ip,port));
    	if(clientThread != null){
    		// As a daemon, the client thread does not keep the JVM alive; main joins itself for
    		// that reason.
    		clientThread.setDaemon(true);
    		clientThread.start();
    	}
    }
    
    @Override
    public void StartClient(InetSocketAddress socket_address) throws Exception {
        LogManage.PrintInfo("PrivateClientPlugin.StartClient()!!");
        if(clientThread != null){
        	clientThread.stop();
        	clientThread.join();
        	clientThread = null;
        }
    	// With a null address the constructor changes nothing, so the thread connects to whatever
    	// target the static fields already hold.
    	clientThread = new Thread(new PrivateNioClient(socket_address));
    	if(clientThread != null){
    		clientThread.setDaemon(true);
    		clientThread.start();
    	}
    }
    
    /**
     * Client端連接Server端
     *
     */
    private class PrivateNioClient implements Runnable{	
		public PrivateNioClient(String ip,int port) {
			setTargetIP(ip);
			setTargetPort(port);
			setTargetSocketAddress(null);
		}
		
		/**
		 * A null address leaves the stored address, IP and port as they were, so an earlier
		 * StartClient target is reused.
		 */
		public PrivateNioClient(InetSocketAddress socket_address) {
			if(socket_address != null){
			    setTargetSocketAddress(socket_address);
			    setTargetIP(socket_address.getHostString());
			    setTargetPort(socket_address.getPort());
		    }
		}		
	    public void run(){
	        // A new event loop group is created on each connect attempt and the static field is
	        // overwritten, so ShutDown() only reaches the group from the most recent attempt; the
	        // attempt shuts its own group down when it ends.
	        worker_group = new NioEventLoopGroup(client_worker_group_num);  
	        
	        try {
	            Bootstrap b = new Bootstrap(); 
	            b.group(worker_group)  
	                .channel(NioSocketChannel.class) 
	                .option(ChannelOption.TCP_NODELAY, true)   
	                .option(ChannelOption.SO_KEEPALIVE, true)  
	                .option(ChannelOption.SO_SNDBUF, 8*1024) 
	                .option(ChannelOption.SO_RCVBUF, 8*1024)
	                .handler(new ChannelInitializer<SocketChannel>() {  
	                    @Override
	                    public void initChannel(SocketChannel ch) throws Exception {
	                    	ChannelPipeline pipe = ch.pipeline();
	                    	// The arguments are max frame length 32767, a length field at offset 0
	                    	// that is 2 bytes wide, no adjustment, and 2 bytes stripped. A frame
	                    	// starting 00 05 reaches the handler as its 5 payload bytes, and a
	                    	// frame larger than 32767 bytes, header included, is rejected.
	                    	pipe.addLast(new LengthFieldBasedFrameDecoder(Short.MAX_VALUE, 0, 2, 0, 2)); 
	                    	// Outbound messages get a 2-byte length header, so one message cannot
	                    	// exceed 65535 bytes.
	                    	pipe.addLast(new LengthFieldPrepender(2));
	                        pipe.addLast(new PrivateClientHandler());
	                    	// Placed last, it counts only the reads that PrivateClientHandler
	                    	// passes along. After 120 seconds with none, it closes the channel,
	                    	// which ends the wait below and leads to Reconnect.
	                    	pipe.addLast(new ReadTimeoutHandler(120));
	                    }
	                });
	            
	            ChannelFuture f = null;
	            // A stored InetSocketAddress takes precedence over targetIP and targetPort; the string/port
	            // constructor clears it.
	            if(getTargetSocketAddress() != null){
	            	// sync throws if the connect fails; the catch logs it, finally shuts the group
	            	// down, and Reconnect still runs.
	            	f = b.connect(getTargetSocketAddress()).sync();	
	            }else{
	            	f = b.connect(new InetSocketAddress(targetIP,targetPort)).sync();	
	            }
	            
                LogManage.PrintError("Netty Private Client Connect IP:"+getTargetIP()+"  Port:"+getTargetPort()+"...Success!!");
	            // Blocks this client thread for as long as the connection stays open.
	            f.channel().closeFuture().sync();    
	        } catch ( Exception e) {
	            e.printStackTrace();
	        } finally {
	        	// Shutting down the group of this attempt frees its threads before the next
	        	// attempt creates a new group.
	        	worker_group.shutdownGracefully();
	        }
	        // Reached whether the connect failed or an open connection closed, so the client keeps
	        // retrying until the process stops; a thread stopped by a new start (ThreadDeath)
	        // never gets here.
	        Reconnect();
	    } 

    }

	/**
	 * Waits 5 seconds on the plugin's single-thread executor and then starts a new client thread
	 * toward the same target: the socket address stored by StartClient, else the IP and port.
	 */
	public void Reconnect() {
		try {
			// The executor has one thread and each task sleeps for 5 seconds, so reconnect
			// requests that arrive close together run one after another.
			executor.execute(new Runnable(){
				@Override
				public void run(){
					try {
						TimeUnit.SECONDS.sleep(5);
						try {
							// startClient and StartClient stop and join the previous client thread
							// first, so the thread that queued this task has ended before the new
							// one starts.
							if(getTargetSocketAddress() != null){
				            	StartClient(getTargetSocketAddress());	
				            }else{
				    	        startClient(getTargetIP(),getTargetPort());
				            }
						} catch (Exception e) {
							e.printStackTrace();
							LogManage.PrintError("Netty Private Server  Reconnect Error:"+e.getMessage()+"...Error!!");
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						LogManage.PrintError("Netty Private Server  Reconnect Error:"+e.getMessage()+"...Error!!");
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    @Override
    public void addLogic(int logic_type,CommonLogic logic_obj){
    	/**创建HashMap用于存储Logic**/
    	if(PrivateClientHandler.logic_list == null){
    		PrivateClientHandler.logic_list = new ConcurrentHashMap<Integer,CommonLogic>();
    	}
    	
    	// On a duplicate action ID the first registration is kept, and the new object is logged
    	// and dropped.
    	if(PrivateClientHandler.logic_list.containsKey(logic_type)){
    		LogManage.PrintError("[Error] Append Logic Type:"+logic_type+ " ,Action ID 重覆  請查明 logic_type_def.properties / server_logic_type_def.properties....Failure!!!");
    		return;
    	}
    	
    	PrivateClientHandler.logic_list.put(logic_type, logic_obj);    	
    }

    @Override
    public void addLogic(ConcurrentHashMap<Integer,CommonLogic> logics){
    	// Unlike the single-entry addLogic, a key that is already present is overwritten here.
    	if(PrivateClientHandler.logic_list != null){
    		for(int logic_type : logics.keySet()){
		       PrivateClientHandler.logic_list.put(logic_type, logics.get(logic_type));
      	    }
    	}else{
    		// The caller's map itself becomes the registry, so later changes to that map show up
    		// in the handler.
    		PrivateClientHandler.logic_list = logics;
    	}
    }

    @Override 
    public boolean addLogic(String classpath,ResourceBundle bundle){
    	int iCount = 0;
    	
    	if(bundle == null || classpath.isEmpty()){
    		return false;
    	}
    	
    	if(PrivateClientHandler.logic_list == null){
    		PrivateClientHandler.logic_list = new ConcurrentHashMap<Integer,CommonLogic>();
    	}
    	
    	CommonLogic element = null;
    	String logicClassName = "";
		int iActionID = 0;
		for (String key : bundle.keySet()) {    
			try {
    			// A key that is not an integer throws here. The catch then logs the iActionID of
    			// the previous key, or 0 if it is the first key.
    			iActionID = Integer.parseInt(key);
    			
    			logicClassName = bundle.getString(key);
    			
    			if(logicClassName.isEmpty()){
    				continue;
    			}
    			// The class name is classpath, a dot, then the bundle value; "com.x.logic" with
    			// "Login" gives "com.x.logic.Login". A missing class, a class without a public
    			// no-arg constructor, or a class that is not a CommonLogic throws and is logged
    			// below.
    			element = (CommonLogic) Class.forName(classpath+"."+logicClassName).newInstance();
    			
    			if(element == null){
    				LogManage.PrintError("[Error] Append Logic Type:"+iActionID+","+"Class:"+classpath+"."+logicClassName+" ,CommonLogic is NULL ,麻煩查明 Logic newInstance() 未被實作....Failure!!!");
    				continue;
    			}
    			if(PrivateClientHandler.logic_list.containsKey(iActionID)){
    				LogManage.PrintError("[Error] Append Logic Type:"+iActionID+","+"Class:"+classpath+"."+logicClassName+" ,Action ID 重覆  請查明 logic_type_def.properties / server_logic_type_def.properties....Failure!!!");
    				continue;
    			}
    			
    			PrivateClientHandler.logic_list.put(iActionID, element);
    			LogManage.PrintInfo("[Private].[Success]Append Logic Type:"+iActionID+" Class:"+logicClassName+" ....Success!!!");
    			
    			iCount++;    			

    		} catch (Exception e) {  
    			e.printStackTrace();
    			LogManage.PrintError("logictype Error:Can not find Logic or logic have error!! Type = "+iActionID );
    		}
    		
    	}
    	
    	// True only if at least one new entry was registered; a bundle whose IDs are all
    	// duplicates returns false.
    	if(iCount >= 1)
    		return true;
    	else
    		return false;
    }

    @Override
    public void addListener(EventTypes event_type, EventListener[] event_listener_array){
    	/**創建HashMap用於存儲Listener**/
    	if(PrivateClientHandler.listener_list == null){
    		PrivateClientHandler.listener_list = new ConcurrentHashMap<EventTypes,EventListener[]>();
    	}
    	// Replaces any earlier listener array for this event type instead of merging with it.
    	PrivateClientHandler.listener_list.put(event_type, event_listener_array);    	
    }

    @Override
    public void addExecuteLogicInterceptor(ExecuteLogicInterceptor[] execute_logic_interceptor){
    	if(PrivateClientHandler.interceptor_list == null){
    		PrivateClientHandler.interceptor_list = new CopyOnWriteArrayList<ExecuteLogicInterceptor>();
    	}

    	// Interceptors are appended in array order, with no check for ones already registered.
    	List<ExecuteLogicInterceptor> execute_logic_interceptor_list = Arrays.asList(execute_logic_interceptor);
    	PrivateClientHandler.interceptor_list.addAll(execute_logic_interceptor_list);
    }

    /**
     * Demo entry point that connects to localhost:8888.
     */
    public static void main(String[] args){
    	PrivateClientPlugin ns = new PrivateClientPlugin();
		try {
			ns.startClient("localhost", 8888);
			// Client 執行緒為 daemon，main 需持續執行
			Thread.currentThread().join();
		} catch (Exception e) {
			e.printStackTrace();
		}
    } 

	@Override
	public boolean addWhiteList(ResourceBundle bundle) {
		int iCount = 0;
    	
    	if(bundle != null){
    	   if(PrivateClientHandler.ip_WhiteList == null){
     		  PrivateClientHandler.ip_WhiteList = new CopyOnWriteArrayList<String>(); 
    	   }
     	
     	   String ipAddress = "";
		   // Each non-empty value is appended without a duplicate check, unlike
		   // addWhiteList(String).
		   for (String key : bundle.keySet()) {    
			   try {
    			   ipAddress = bundle.getString(key);
    			
    			   if(ipAddress.isEmpty()){
    				  continue;    				  
    			   }else{
    				  PrivateClientHandler.ip_WhiteList.add(ipAddress);
    				  iCount++;
    			   }

    		   } catch (Exception e) {  
    			   e.printStackTrace();
    		   }    		
    	   }
    	   if(iCount >= 1){
    		   return true;
    	   }else{
    		   return false;
    	   }	
    	}else{
    		return false;
    	}
	}

	@Override
	public boolean addWhiteList(CopyOnWriteArrayList<String> list) {
		// An empty list returns false and leaves the registry untouched.
		if(list.size() >= 1){
			if(PrivateClientHandler.ip_WhiteList != null){
		       for(String ip : list){
		           PrivateClientHandler.ip_WhiteList.add(ip);
      	       }
		       return true;
			}else{
				// The caller's list itself becomes the allow list, so later changes to it affect
				// the handler.
				PrivateClientHandler.ip_WhiteList = list;
				return true;
			}
		}else{
			return false;
		}
	}
	
	@Override
	public boolean addWhiteList(String ip) {
		if(!ip.isEmpty()){
		   if(PrivateClientHandler.ip_WhiteList == null){
     		  PrivateClientHandler.ip_WhiteList = new CopyOnWriteArrayList<String>(); 
    	   }
		   // Returns true whether the IP was added or already present; false comes only from an
		   // empty string.
		   if(PrivateClientHandler.ip_WhiteList.contains(ip)){
			  return true;
		   }else{
			  PrivateClientHandler.ip_WhiteList.add(ip);
			  return true;
		   }			
		}else{
		   return false;
		}
	}

	@Override
	public boolean addBlackList(ResourceBundle bundle) {
		int iCount = 0;
    	
    	if(bundle != null){
    	   if(PrivateClientHandler.ip_BlackList == null){
     		  PrivateClientHandler.ip_BlackList = new CopyOnWriteArrayList<String>(); 
    	   }
     	
     	   String ipAddress = "";
		   // Same rules as the allow-list version: non-empty values are appended without a
		   // duplicate check, and true means at least one was added.
		   for (String key : bundle.keySet()) {    
			   try {
    			   ipAddress = bundle.getString(key);
    			
    			   if(ipAddress.isEmpty()){
    				  continue;    				  
    			   }else{
    				  PrivateClientHandler.ip_BlackList.add(ipAddress);
    				  iCount++;
    			   }

    		   } catch (Exception e) {  
    			   e.printStackTrace();
    		   }    		
    	   }
    	   if(iCount >= 1){
    		   return true;
    	   }else{
    		   return false;
    	   }	
    	}else{
    		return false;
    	}
	}

	@Override
	public boolean addBlackList(CopyOnWriteArrayList<String> list) {
		if(list.size() >= 1){
			if(PrivateClientHandler.ip_BlackList != null){
		       for(String ip : list){
		           PrivateClientHandler.ip_BlackList.add(ip);
      	       }
		       return true;
			}else{
				// The caller's list itself becomes the deny list.
				PrivateClientHandler.ip_BlackList = list;
				return true;
			}
		}else{
			return false;
		}
	}

	@Override
	public boolean addBlackList(String ip) {
		if(!ip.isEmpty()){
		   if(PrivateClientHandler.ip_BlackList == null){
     		  PrivateClientHandler.ip_BlackList = new CopyOnWriteArrayList<String>(); 
    	   }
		   // Duplicates are skipped, and an empty string is the only false result.
		   if(PrivateClientHandler.ip_BlackList.contains(ip)){
			  return true;
		   }else{
			  PrivateClientHandler.ip_BlackList.add(ip);
			  return true;
		   }			
		}else{
		   return false;
		}
	}

	@Override
	public boolean removeWhiteList(String ip) {
		if(PrivateClientHandler.ip_WhiteList != null){
		   if(PrivateClientHandler.ip_WhiteList.contains(ip)){
			  // remove drops only the first match, so an IP added twice through a bundle or list
			  // stays in the list once.
			  PrivateClientHandler.ip_WhiteList.remove(ip);
			  return true;
		   }else{
			  return false;
		   }
        }else{
        	return false;
        }		
	}

	@Override
	public boolean removeBlackList(String ip) {
		if(PrivateClientHandler.ip_BlackList != null){
		   if(PrivateClientHandler.ip_BlackList.contains(ip)){
			  // Like removeWhiteList, only the first matching entry is removed.
			  PrivateClientHandler.ip_BlackList.remove(ip);
			  return true;
		   }else{
			  return false;
		   }
        }else{
        	return false;
        }		
	}

	@Override
	public void ShutDown() {
		LogManage.PrintError("NettyServerPlugin.ShutDown()!!");
		
		// Only the event loop groups are shut down, not clientThread or the executor. Once the
		// group closes the channel, run returns and calls Reconnect.
		if (worker_group != null){
			worker_group.shutdownGracefully();
		}
		if (boss_group != null){
			boss_group.shutdownGracefully();
		}
	}
	
	@Override
	public NettyClientChannel getClientChannel() {
		LogManage.PrintInfo("PrivateClientPlugin.getClientChannel()!!");
		// Delegates to the static channel accessor on PrivateClientHandler.
		return PrivateClientHandler.getClientChannel();
	}
	
}
