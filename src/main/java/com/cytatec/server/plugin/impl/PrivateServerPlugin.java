/*
 * Runs a Netty TCP server that splits input into frames with a 2-byte length prefix and passes
 * each frame to PrivateServerHandler. It also fills that handler's shared static state (event
 * listeners, interceptors, IP white and black lists) and registers logic objects with LogicManage.
 * Either start method stores the port or address and the thread counts in static fields, builds
 * the event loop groups, then calls ServerStart, which binds and blocks the calling thread until
 * the server channel closes. When ServerStart ends for any reason, it shuts the groups down and
 * ReStart starts the server again after 5 seconds with the stored settings. Because the settings
 * are static, every instance shares them.
 */
package com.cytatec.server.plugin.impl;

import com.cytatec.channel.NettyClientChannel;
import com.cytatec.interceptor.ExecuteLogicInterceptor;
import com.cytatec.netty.util.LogManage;
import com.cytatec.netty.util.LogicManage;
import com.cytatec.server.event.EventListener;
import com.cytatec.server.event.EventTypes;
import com.cytatec.server.logic.CommonLogic;
import com.cytatec.server.plugin.ServerPlugin;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PrivateServerPlugin implements ServerPlugin {
	
 
	/**
	 * Single thread that runs the connection-count log task. It is static, so all instances share
	 * it.
	 */
	private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	/**
	 * Handle of the active count-logging task. ServerStart cancels and replaces it on each start,
	 * so only one runs at a time.
	 */
	private static ScheduledFuture<?> scheduleFuture = null;
	
	private static List<ChannelFuture> futures = new CopyOnWriteArrayList<ChannelFuture>();
	private static List<Thread> listThreads = new CopyOnWriteArrayList<Thread>();
 
    @SuppressWarnings("unused")
    private static EventLoopGroup boss_group = null; // BOSS 接收进来的连接 
    @SuppressWarnings("unused")
    private static EventLoopGroup worker_group = null; // WORKER 处理连接 
    /**
     * Twice the CPU count, read once when the class loads. Example: 8 cores gives 16.
     */
    private static Integer processors = Runtime.getRuntime().availableProcessors() * 2;
	private static Integer bossGroupNum = 1; // BOSS 接收进来的连接数
	public static Integer getBossGroupNumber() {
		return bossGroupNum;
	}
	/**
	 * The argument is not read. The boss count is set to 2 and returned, so startServer and
	 * StartServer always build a 2-thread boss group.
	 */
	public static Integer setBossGroupNumber(Integer num) {
		bossGroupNum = 2;		
	    return bossGroupNum;
	}
	
    private static Integer workerGroupNum = 32; // WORKER 处理连接的线程
	public static Integer getWorkerGroupNumber() {
		return workerGroupNum;
	}
	/**
	 * The argument is not read. The count is processors if that is above 32, otherwise 32.
	 * Example: 8 cores gives processors 16, so the count is 32; 24 cores gives 48, so the count is
	 * 48.
	 */
	public static Integer setWorkerGroupNumber(Integer num) {
		if(processors > 32)
			workerGroupNum = processors ; 
		else
		  workerGroupNum = 32;
	    return workerGroupNum;
	} 
	
	private static Integer srv_port = 8888;
	public static Integer getServerPort() {
		return srv_port;
	}
	public static Integer setServerPort(Integer port) {
		srv_port = port;		
	    return srv_port;
	}	
	
	private static InetSocketAddress socketAddress = null; 
	public static InetSocketAddress getSocketAddress() {
		return socketAddress;
	}
	/**
	 * Also copies the address's port into srv_port so the startup log shows the bound port. A null
	 * address throws NullPointerException at getPort.
	 */
	public static InetSocketAddress setSocketAddress(InetSocketAddress socket_address) {
		socketAddress = socket_address;		
		setServerPort(socket_address.getPort());
	    return socketAddress;
	}
	@Override
	public void startServer(int port , int bossGroupNum , int workerGroupNum) throws Exception { 
		LogManage.PrintInfo("PrivateServerPlugin.startServer()!!");
		LogManage.PrintError("PrivateServerPlugin.privateServer(int port, int bossGroupNum, int workerGroupNum)!!");
		setBossGroupNumber(bossGroupNum);
		setWorkerGroupNumber(workerGroupNum);
		setServerPort(port);
		// Clearing the stored address makes ServerStart bind the port on all interfaces, and makes
		// ReStart take this port-only path again.
		socketAddress = null;
		boss_group = new NioEventLoopGroup(getBossGroupNumber()); // BOSS 接收进来的连接 
		worker_group = new NioEventLoopGroup(getWorkerGroupNumber()); // WORKER 处理连接
	 
		//启动服务
		ServerStart();
	}

	@Override
	public void StartServer(InetSocketAddress socket_address, int bossGroupNum , int workerGroupNum) throws Exception { 
		LogManage.PrintInfo("PrivateServerPlugin.StartServer()!!");
		setBossGroupNumber(bossGroupNum);
		setWorkerGroupNumber(workerGroupNum);
		// Keeping the address here makes ReStart rebind through StartServer to the same host and
		// port.
		setSocketAddress(socket_address); 
		boss_group = new NioEventLoopGroup(getBossGroupNumber()); // BOSS 接收进来的连接 
		worker_group = new NioEventLoopGroup(getWorkerGroupNumber()); // WORKER 处理连接
		 
	 
		//启动服务
		ServerStart();
		
	}
	/**
	 * Only logs. No client connection is made.
	 */
	@Override
	public void startClient(String host, int port) throws Exception { 
		LogManage.PrintInfo("PrivateServerPlugin.startClient()!!");
		 
	}

	@Override
	public void StartClient(InetSocketAddress socket_address) throws Exception { 
		LogManage.PrintInfo("PrivateServerPlugin.StartClient()!!");
		 
		 
	}
 
	/**
	 * Blocks until the bound channel closes. Any exception is printed and swallowed. The finally
	 * block always shuts both groups down and calls ReStart, so a bind failure or a close both
	 * lead to another attempt 5 seconds later.
	 */
	public void ServerStart() { 
	    
	  try {

            // Host/ Port 指定
            ServerBootstrap bootstrap = new ServerBootstrap();

            // socket 设定 及 Handler 委派
            bootstrap
	            .group( boss_group, worker_group )
	            .channel( NioServerSocketChannel.class )
	            .childHandler(new ChannelInitializer<SocketChannel>() {
	                @Override
	                public void initChannel(SocketChannel ch) throws Exception {
	                	   ChannelPipeline pipe = ch.pipeline(); 
	                	   // Arguments: max frame 32767 bytes, length field at offset 0, 2 bytes
	                	   // long, no adjustment, strip 2 bytes. Example: input 00 05 followed by
	                	   // 5 bytes reaches the handler as those 5 bytes. A length above 32767
	                	   // makes the decoder raise TooLongFrameException.
	                	   pipe.addLast(new LengthFieldBasedFrameDecoder(Short.MAX_VALUE, 0, 2, 0, 2)); //包头只有2个byte
	                	   // Outbound messages get their byte length written as a 2-byte prefix,
	                	   // the same format the decoder reads.
	                	   pipe.addLast(new LengthFieldPrepender(2)); 
	                	   pipe.addLast(new PrivateServerHandler()); 
	                }
	            } )		
	            .option( ChannelOption.SO_BACKLOG, 1024 )  
	            .option(ChannelOption.TCP_NODELAY,true)  
	            .option(ChannelOption.SO_SNDBUF, 8192) 
	            .option(ChannelOption.SO_RCVBUF, 8192) 
	            .childOption( ChannelOption.SO_KEEPALIVE, true ) ;

	        ChannelFuture f = null;

	        // Uses the stored address if StartServer set one. Otherwise it binds srv_port. sync()
	        // rethrows a bind failure into the catch below.
	        if(getSocketAddress() != null)
	        	f = bootstrap.bind( getSocketAddress().getAddress() , getSocketAddress().getPort() ).sync();
	        else
	        	f = bootstrap.bind( getServerPort() ).sync(); 
	        
	        // Starts the count log 180 seconds after binding and repeats every 180 seconds. If a
	        // previous task still exists, it is cancelled first so repeated starts do not stack
	        // tasks.
	        if(scheduleFuture == null)
	        	scheduleFuture = scheduler.scheduleAtFixedRate(new ServerScheduledRunnable() , 180, 180, TimeUnit.SECONDS); 
	        else {
	        	scheduleFuture.cancel(true); 
	        	scheduleFuture = null ;
	        	scheduleFuture = scheduler.scheduleAtFixedRate(new ServerScheduledRunnable() , 180, 180, TimeUnit.SECONDS); 
	        } 
	         
	       LogManage.PrintError("Netty Private Server  Port:" +  getServerPort() + "...Success!!");
	       
	       // The thread waits here for the whole life of the server.
	       f.channel().closeFuture().sync();
	       LogManage.PrintError("Netty Private Server Close!!");
	       
	   	// Stops the count log once the server channel has closed.
	   	if(scheduleFuture != null) {
	   		scheduleFuture.cancel(true);
			scheduleFuture = null;
	   	}
	        
	    }catch( Exception ex ){
	        ex.printStackTrace(); 
	    }finally{
	        worker_group.shutdownGracefully();
	        boss_group.shutdownGracefully();

	        ReStart();
	    }
	  
	}
	
	/**
	 * Reports PrivateServerHandler.channelSize() to the error log on each scheduled run.
	 */
	private static class ServerScheduledRunnable implements Runnable {

		@Override
		public void run() {  
			LogManage.PrintError("Netty Private Server Connection Number:" + PrivateServerHandler.channelSize()); 
		}
	 
	}
	
	/**
	 * One thread per instance. After the first restart, ServerStart runs on this thread and keeps
	 * it busy until the server closes. The next ReStart call queues behind the current task, which
	 * is about to finish.
	 */
	private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    public void ReStart(){
    	 
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Waits 5 seconds before rebinding so a failing bind does not loop without
                        // pause.
                        TimeUnit.SECONDS.sleep(5);
                        try {
                        	// Picks the start method that matches how the server was last
                        	// configured, so the same address or port is used again.
                        	if(getSocketAddress() != null)
                        		StartServer(getSocketAddress(),getBossGroupNumber(),getWorkerGroupNumber());                           
                        	else
                        		startServer(getServerPort(),getBossGroupNumber(),getWorkerGroupNumber());
                        } catch (Exception e) { 
                            e.printStackTrace();  
                            LogManage.PrintError("Netty Private Server  Reconnect Error:" + e.getMessage() +"...Error!!");
                        }
                    } catch (InterruptedException e) { 
                        e.printStackTrace();  
                        LogManage.PrintError("Netty Private Server  Reconnect Error:" + e.getMessage() +"...Error!!");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }
	@Override
	public void addLogic(int logic_type, CommonLogic logic_obj) { 
		LogicManage.addLogic(logic_type, logic_obj);		
	}

	@Override
	public void addLogic(ConcurrentHashMap<Integer, CommonLogic> logics) {
		// Registers each entry under its key. Entries with the same key already in LogicManage are
		// handled by LogicManage.addLogic.
		for(int logic_type : logics.keySet() ) {
			 
			LogicManage.addLogic(logic_type, logics.get(logic_type)); 
		}
		
	}

	/**
	 * Each bundle key must be an integer action ID, and its value a simple class name under
	 * classpath. A null bundle or an empty classpath returns false. A null classpath throws
	 * NullPointerException.
	 */
	@Override
	public boolean addLogic(String classpath, ResourceBundle bundle) {
		int iCount = 0;
		if(bundle != null && !classpath.isEmpty()) {
			CommonLogic element = null;
			String logicClassName = "";
			int iActionID =0;
			// Example: key "101" with value "FooLogic" and classpath "com.app.logic" loads
			// com.app.logic.FooLogic through its no-arg constructor and registers it under 101.
			for(String s:bundle.keySet()){
	        	try{
	        		iActionID = Integer.parseInt(s);
					logicClassName = bundle.getString(s);
	        		if(!logicClassName.isEmpty()) {
	        			element = (CommonLogic)Class.forName(classpath + "." + logicClassName).newInstance(); 
						if(element != null) {
							LogicManage.addLogic(iActionID, element);
							LogManage.PrintInfo("[Private]." + "[Success]Append Logic Type:" + iActionID + " Class:" + logicClassName + " ....Success!!!");
							iCount += 1;
						}else {
							LogManage.PrintError("[Error] Append Logic Type:" + iActionID + ",Class:" + classpath + "." + logicClassName + " ," +
						                   "CommonLogic is NULL ,麻煩查明 Logic newInstance() 未被實作" + "....Failure!!!");
						}        			
	        		}
	        		
	        	 }catch(Exception e){
	        	 	 e.printStackTrace();
	        	 	 LogManage.PrintError("logictype Error:Can not find Logic or logic have error!! Type = " + iActionID);
	             } 
			}
			
			// True if at least one logic object was registered.
			if(iCount >= 1)
				return true;
			else
				return false;
		}
		
		return false;
	}

	@Override
	public void addListener(EventTypes event_type, EventListener[] event_listener_array) { 
		if(PrivateServerHandler.listener_list == null)
			PrivateServerHandler.listener_list = new ConcurrentHashMap<EventTypes , EventListener[]>();
		// Replaces any listener array already stored for this event type.
		PrivateServerHandler.listener_list.put(event_type, event_listener_array);
		
	}

	@Override
	public void addExecuteLogicInterceptor(ExecuteLogicInterceptor[] execute_logic_interceptor) {  
		if(PrivateServerHandler.interceptor_list == null)
			PrivateServerHandler.interceptor_list = new CopyOnWriteArrayList<ExecuteLogicInterceptor>();
		// Adds the interceptors after those already present, in array order. A null array throws
		// NullPointerException.
		List<ExecuteLogicInterceptor> execute_logic_interceptor_list = Arrays.asList(execute_logic_interceptor);  
		PrivateServerHandler.interceptor_list.addAll(execute_logic_interceptor_list);		
	}
	 
	/**
	 * Only shuts the event loop groups down. Each group is checked for null first, in case no
	 * start method has run.
	 */
	@Override
	public void ShutDown() { 
		LogManage.PrintError("NettyServerPlugin.ShutDown()!!");
		if(worker_group != null)
			worker_group.shutdownGracefully();
		 if(boss_group != null)
		   boss_group.shutdownGracefully();
	}

	@Override
	public NettyClientChannel getClientChannel() {
		return null;
	}

	public static void main( String[] args ) { 
	  	 
	    PrivateServerPlugin ns = new PrivateServerPlugin();
	    try {
			// The 2 and 2 passed here are replaced by the setters: 2 boss threads and at least 32
			// worker threads. This call blocks while the server runs.
			ns.startServer(8888,2,2);
		} catch (Exception e) { 
			e.printStackTrace();
		} 
	} 

	@Override
	public boolean addWhiteList(ResourceBundle bundle) {
		int iCount = 0;
		if(bundle != null) {
			if(PrivateServerHandler.ip_WhiteList == null)
				PrivateServerHandler.ip_WhiteList = new CopyOnWriteArrayList<String>();
			String ipAddress = "";
			// Adds every non-empty value in the bundle. Keys are ignored and duplicates are kept.
			// Returns true only if at least one value was added.
			for(String s:bundle.keySet()){
	        	try{	
	        		ipAddress = bundle.getString(s);
	        		if(!ipAddress.isEmpty()) {
	        			PrivateServerHandler.ip_WhiteList.add(ipAddress);
	        			iCount += 1;
	        		}
	        		
	        	 }catch(Exception e){
	        	 	 e.printStackTrace(); 
	             } 
			}
			
			if(iCount >= 1)
				return true;
			else
				return false;
		}
		else {
		  return false;
		}
	}

	@Override
	public boolean addWhiteList(CopyOnWriteArrayList<String> list) {
		// An empty list returns false. If no white list exists yet, the caller's list object
		// itself becomes the shared white list. Otherwise its entries are copied in, with
		// duplicates kept.
		if(list.size() >= 1) {
			if(PrivateServerHandler.ip_WhiteList != null) {
				Iterator<String> it = list.iterator();
				while(it.hasNext()) {
					PrivateServerHandler.ip_WhiteList.add(it.next());
				}
			}else {
				PrivateServerHandler.ip_WhiteList = list;
			}
			return true ;
		}else {
			return false;
		}
	}

	@Override
	public boolean addWhiteList(String ip) {
		if(!ip.isEmpty()) {
			if(PrivateServerHandler.ip_WhiteList == null) {
				PrivateServerHandler.ip_WhiteList = new CopyOnWriteArrayList<String>();
			}
			// An address already listed is not added again, and the call still returns true. An
			// empty string returns false.
			if(PrivateServerHandler.ip_WhiteList.contains(ip))
				return true;
			PrivateServerHandler.ip_WhiteList.add(ip);
			return true;
		}else {
			return false;
		}
	}

	@Override
	public boolean addBlackList(ResourceBundle bundle) {
		int iCount = 0;
		if(bundle != null) {
			if(PrivateServerHandler.ip_BlackList == null)
				PrivateServerHandler.ip_BlackList = new CopyOnWriteArrayList<String>();
			String ipAddress = "";
			// Same rules as the white-list bundle loader, but fills the black list.
			for(String s:bundle.keySet()){
	        	try{	
	        		ipAddress = bundle.getString(s);
	        		if(!ipAddress.isEmpty()) {
	        			PrivateServerHandler.ip_BlackList.add(ipAddress);
	        			iCount += 1;
	        		}
	        		
	        	 }catch(Exception e){
	        	 	 e.printStackTrace(); 
	             } 
			}
			
			if(iCount >= 1)
				return true;
			else
				return false;
		}
		else {
		  return false;
		}
	}

	/**
	 * Same rules as the white-list version: the caller's list is adopted if no black list exists,
	 * otherwise its entries are copied in.
	 */
	@Override
	public boolean addBlackList(CopyOnWriteArrayList<String> list) {
		if(list.size() >= 1) {
			if(PrivateServerHandler.ip_BlackList != null) {
				Iterator<String> it = list.iterator();
				while(it.hasNext()) {
					PrivateServerHandler.ip_BlackList.add(it.next());
				}
			}else {
				PrivateServerHandler.ip_BlackList = list;
			}
			return true ;
		}else {
			return false;
		}
	}

	@Override
	public boolean addBlackList(String ip) {
		if(!ip.isEmpty()) {
			if(PrivateServerHandler.ip_BlackList == null) {
				PrivateServerHandler.ip_BlackList = new CopyOnWriteArrayList<String>();
			}
			// Unlike addWhiteList(String), no duplicate check is made, so the same address can
			// appear more than once.
			PrivateServerHandler.ip_BlackList.add(ip);
			return true;
		}else {
			return false;
		}
	}

	@Override
	public boolean removeWhiteList(String ip) {
		if(PrivateServerHandler.ip_WhiteList != null) {
			if(PrivateServerHandler.ip_WhiteList.contains(ip)) {
				// List.remove(Object) drops only the first match, so an address added twice stays
				// listed once.
				PrivateServerHandler.ip_WhiteList.remove(ip);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean removeBlackList(String ip) {
		// Returns false when no black list exists or the address is not in it. Like the white
		// list, only the first match is removed.
		if(PrivateServerHandler.ip_BlackList != null) {
			if(PrivateServerHandler.ip_BlackList.contains(ip)) {
				PrivateServerHandler.ip_BlackList.remove(ip);
				return true;
			}
		}
		return false;
	}
 
}
