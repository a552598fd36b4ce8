/*
 * Runs a Netty TCP server, or a client, whose pipeline frames each message with a 2-byte length
 * prefix and passes payloads to NettyServerHandler. It also fills the static registries that
 * handler reads: logic objects through LogicManage, event listeners, interceptors and IP white and
 * black lists. A start method stores the port or address and the group sizes in static fields and
 * builds the event loop groups, and then ServerStart binds and blocks until the server socket
 * closes. Its finally block shuts the groups down and calls ReStart, which starts the server again
 * after 5 seconds from the stored settings. Every field is static, so all instances share one
 * server state.
 */
package com.cytatec.netty.server.plugin.impl;

import com.cytatec.channel.NettyClientChannel;
import com.cytatec.interceptor.ExecuteLogicInterceptor;
import com.cytatec.netty.util.LogManage;
import com.cytatec.netty.util.LogicManage;
import com.cytatec.server.event.EventListener;
import com.cytatec.server.event.EventTypes;
import com.cytatec.server.logic.CommonLogic;
import com.cytatec.server.plugin.ServerPlugin;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.util.internal.chmv8.ConcurrentHashMapV8;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class NettyServerPlugin implements ServerPlugin {

	/**
	 * Two-thread pool shared by all instances; it only runs the periodic connection-count log.
	 */
	private final static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
	/**
	 * Handle to the current logging task; null means none is scheduled, and ServerStart picks its
	 * rate from this.
	 */
	private static ScheduledFuture<?> scheduleFuture = null;
	/**
	 * Threads that ThreadStart and ThreadStop walk in list order; a copy-on-write list lets them
	 * iterate a snapshot while others change it.
	 */
	private static List<Thread> listThreads = new CopyOnWriteArrayList<>();
	/**
	 * Replaced by each start method and shut down in ServerStart's finally block and in ShutDown,
	 * which act on whichever group is current.
	 */
	private static EventLoopGroup boss_group = null;
	private static EventLoopGroup worker_group = null;
	
	// CPU數量
	private static int processors = Runtime.getRuntime().availableProcessors();
	
    /**
     * NioEventLoopGroup 要賦值EventLoopGroup
     */
	// 第一個執行緒組處理客戶端連接
    private static Integer bossGroupNum = 1;
    public static Integer getBossGroupNumber() { return bossGroupNum; }
    public static Integer setBossGroupNumber(Integer number)
    {
    	bossGroupNum = 2;
        return bossGroupNum; 
    }
    
    // 第二個執行緒組處理網路通訊讀寫。 執行緒數量至少 32，CPU數量較多時使用CPU數量
	private static Integer workerGroupNum = 32;
	public static Integer getWorkerGroupNumber() { return workerGroupNum; }
	/**
	 * The result is the larger of the CPU count and 32; 8 processors give 32 worker threads and 48
	 * processors give 48.
	 */
	public static Integer setWorkerGroupNumber(Integer number)
    {
		if (processors > 32)
    	{
    		workerGroupNum = processors;
    	}
    	else
    	{
    		workerGroupNum = 32;
    	}
        return workerGroupNum; 
    }
    
    /**
     * Server Port
     */
	private static Integer srv_port = 8888;
	public static Integer getServerPort()
    {
        return srv_port;
    }
	/**
	 * The stored port is used only when socketAddress is null, for binding and for logging.
	 */
	public static Integer setServerPort(Integer srv_port)
    {
		NettyServerPlugin.srv_port = srv_port;
        return NettyServerPlugin.srv_port;
    }
	/**
	 * When this is non-null, ServerStart binds to it and ReStart calls StartServer; when it is
	 * null, both fall back to the port alone.
	 */
	private static InetSocketAddress socketAddress = null;
	/**
	 * Socket IP & Port
	 * @return InetSocketAddress
	 */
	public static InetSocketAddress getSocketAddress()
	{
		return socketAddress;
	}
	/**
	 * Set Socket IP & Port
	 * @param socket_address IP & Port
	 * @return InetSocketAddress
	 */
	public static InetSocketAddress setSocketAddress(InetSocketAddress socket_address)
	{
		NettyServerPlugin.socketAddress = socket_address;
		// Keeps srv_port in step with the address, so the port fallback and the logs match the
		// address. A null argument throws from getPort after the field has already been set to
		// null.
		setServerPort(NettyServerPlugin.socketAddress.getPort());
		return NettyServerPlugin.socketAddress;
	}
	
	/**
	 * startServer
	 * @param port
	 * @param bossGroupNum Number of listening
	 * @param workerGroupNum Number of Work handler
	 */
	public void startServer(int port, int bossGroupNum, int workerGroupNum) throws Exception
	{
		// Set Port number
		setServerPort(port);
		// Clearing the address makes ServerStart bind the port on all interfaces, and makes
		// ReStart call this method again rather than reuse an address left by an earlier
		// StartServer.
		socketAddress = null;
		// Set Group Number 
		setBossGroupNumber(bossGroupNum);
		setWorkerGroupNumber(workerGroupNum);

		// 第一個執行緒組處理客戶端連接
		boss_group = new NioEventLoopGroup(getBossGroupNumber());
		// 第二個執行緒組處理網路通訊讀寫
		worker_group = new NioEventLoopGroup(getWorkerGroupNumber());
		
		// Blocks the calling thread until the server socket closes.
		ServerStart();
	}
	
	public void StartServer(InetSocketAddress socket_address, int bossGroupNum, int workerGroupNum) throws Exception
    {
        // A null address returns at once, with no groups created and no server started.
        if (socket_address == null) return;

        // Set Group Number 
		setBossGroupNumber(bossGroupNum);
		setWorkerGroupNumber(workerGroupNum);
		// Set IP & Port number
        setSocketAddress(socket_address);

		// 第一個執行緒組處理客戶端連接
		boss_group = new NioEventLoopGroup(getBossGroupNumber());
		// 第二個執行緒組處理網路通訊讀寫
		worker_group = new NioEventLoopGroup(getWorkerGroupNumber());
		
		// Blocks the calling thread like startServer; with the address stored, later restarts
		// rebind to the same host and port.
		ServerStart();
    }
    
    public void ServerStart()
    {
        try {
            // Relies on boss_group and worker_group having been created by one of the start
            // methods just before.
            ServerBootstrap b = new ServerBootstrap();
            b.group(boss_group , worker_group)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    public void initChannel(SocketChannel ch) throws Exception {
                        ChannelPipeline pipe = ch.pipeline();
                        
                        // 解碼器，長度欄位為 short 型態占兩個位元組，解碼後移除長度欄位
                        /*Reject if frame length exceeds specified, discard everything.*/
                        pipe.addLast(new LengthFieldBasedFrameDecoder(Short.MAX_VALUE, 0, 2, 0, 2));
                        
                        // 編碼器，長度欄位為 short 型態占兩個位元組
                        pipe.addLast(new LengthFieldPrepender(2));
    
	    			    // 最後逐業務邏輯處理
	    			    pipe.addLast(new NettyServerHandler());
	    			}
	    		})
	    		.option(ChannelOption.SO_BACKLOG , 1024)
	    		.childOption(ChannelOption.SO_KEEPALIVE , true);
	    	
	    	// Bind and start to accept incoming connections.
	    	ChannelFuture f = null;
	    	
	    	if (getSocketAddress() != null)
            {
                // Binds to the host and port held in socketAddress; this branch is taken only after
                // StartServer has stored an address, so the port kept in srv_port matches it.
                f = b.bind(NettyServerPlugin.getSocketAddress().getAddress(), NettyServerPlugin.getSocketAddress().getPort()).sync();
            }
	    	else
            {
                // sync throws if the bind fails, for example when the port is in use. The catch
                // below prints the error and the finally block still restarts, so a busy port is
                // retried every 5 seconds.
                f = b.bind(getServerPort()).sync();                
            }
	    	
	    	// After a normal close, the cancel below sets the handle back to null, so a restart
	    	// again takes the 30-second branch. The 180-second branch runs only when an earlier
	    	// run left the handle set, such as when an exception skipped that cancel.
	    	if(scheduleFuture==null){
    			// 每 30 秒輸出一次連線數
    			scheduleFuture = scheduler.scheduleAtFixedRate(new ServerScheduledRunnable(), 30, 30, TimeUnit.SECONDS);
    		}
    		else
    		{
    			scheduleFuture.cancel(true);
    			scheduleFuture=null;
    			// 重新啟動後改為每 180 秒輸出一次連線數
    			scheduleFuture = scheduler.scheduleAtFixedRate(new ServerScheduledRunnable(), 180, 180, TimeUnit.SECONDS);
    		}
	
           LogManage.PrintError("Netty Server Host:" + (NettyServerPlugin.socketAddress != null ? NettyServerPlugin.socketAddress.getHostString() : "*") + ", Port:" + (NettyServerPlugin.socketAddress != null ? NettyServerPlugin.socketAddress.getPort() : getServerPort()) + "...Success!!");
	
           // Wait until the server socket is closed.
           f.channel().closeFuture().sync();
	    	
           // cancel Timer
		   if (NettyServerPlugin.scheduleFuture != null) {
			   // Clearing the handle lets the next ServerStart schedule a new logging task instead
			   // of cancelling a stale one.
			   NettyServerPlugin.scheduleFuture.cancel(true);
			   NettyServerPlugin.scheduleFuture = null;
		   }
            
           LogManage.PrintError("Netty Server Close Host:" + (NettyServerPlugin.socketAddress != null ? NettyServerPlugin.socketAddress.getHostString() : "*") + ", Port:" + (NettyServerPlugin.socketAddress != null ? NettyServerPlugin.socketAddress.getPort() : getServerPort()) + "...Success!!");
        } catch (Exception e) {
            // Errors are only printed here; the finally block still shuts down and restarts the
            // server.
            e.printStackTrace();
        } finally {
            // The old groups are shut down before ReStart builds new ones, so their threads are
            // released and not leaked on each restart.
            worker_group.shutdownGracefully();
            boss_group.shutdownGracefully();

            // 暫時 Server 停止就restart
            ReStart();
        }
    }
	
	/**
	 * A single-thread executor per instance. Each restart task runs ServerStart and blocks inside
	 * it, and that call's finally block queues the next restart, which runs only once the current
	 * task returns.
	 */
	private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    public void ReStart()
    {
        try
        {
            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // A fixed 5-second pause before rebinding, so a failing bind is retried at
                        // that interval and not in a tight loop.
                        TimeUnit.SECONDS.sleep(5);
                        try
                        {
                            if (NettyServerPlugin.getSocketAddress() != null)
                            {
                                StartServer(NettyServerPlugin.getSocketAddress(), NettyServerPlugin.getBossGroupNumber(), NettyServerPlugin.getWorkerGroupNumber());
                            }
                            else
                            {
                                // With no stored address, the last port is reused; startServer
                                // clears socketAddress again, so the choice stays the same on
                                // later restarts.
                                startServer(NettyServerPlugin.getServerPort(), NettyServerPlugin.getBossGroupNumber(), NettyServerPlugin.getWorkerGroupNumber());
                            }
                        }
                        catch (Exception e1)
                        {
                            e1.printStackTrace();
                            LogManage.PrintError("Netty Server Restart Error:" + e1.getMessage() +"...Error!!");
                        }
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                        // An interrupted sleep ends this restart attempt, and nothing else
                        // schedules another one.
                        LogManage.PrintError("Netty Server Restart Error:" + e.getMessage() +"...Error!!");
                    }
                }
             });
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
	
	/**
	 * 啟動 Client
	 * @param host 目標 IP
	 * @param port 目標 Port 
	 * @throws Exception
	 */
	public void startClient(String host, int port) throws Exception
	{
		// Each client call gets its own two-thread group, separate from the server's static
		// groups, and shuts it down in the finally block.
		EventLoopGroup worker_group = new NioEventLoopGroup(2);
		
		try
		{
			Bootstrap b = new Bootstrap();
			b.group(worker_group)
				.channel(NioSocketChannel.class)
				.option(ChannelOption.TCP_NODELAY, true)
				.handler(new ChannelInitializer<SocketChannel>() {
					@Override
					 public void initChannel(SocketChannel ch) throws Exception
					 {
						ChannelPipeline pipe = ch.pipeline();
			    		 
						// 解碼器，長度欄位為 short 型態占兩個位元組，解碼後移除長度欄位
						/*Reject if frame length exceeds specified, discard everything.*/
                        pipe.addLast(new LengthFieldBasedFrameDecoder(Short.MAX_VALUE, 0, 2, 0, 2));

						// 編碼器，長度欄位為 short 型態占兩個位元組
						pipe.addLast(new LengthFieldPrepender(2));

						// 最後邏輯處理
						pipe.addLast(new NettyServerHandler());
						
        				// read timeout
        				pipe.addLast(new ReadTimeoutHandler(50));
					 }
				});
		
			// Start the client.
			ChannelFuture f = b.connect(new InetSocketAddress(host, port)).sync();
		
			LogManage.PrintError("Netty Client Connect IP:" + host  + " Port:"+ port +"...Success!!");
			
			// Wait until the connection is closed.
			f.channel().closeFuture().sync();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// The exception is printed and then rethrown, so the caller sees a failed connect or
			// read.
			throw e;
		}
		finally
		{
			// The connection is closed, there is no need to re-block.
			worker_group.shutdownGracefully();
		}
	}
	
	public void StartClient(InetSocketAddress socket_address) throws Exception
    {
        // A null address returns silently without creating a group or connecting.
        if (socket_address == null) return;
        
        EventLoopGroup worker_group = new NioEventLoopGroup(2);
        
        try
        {
            Bootstrap b = new Bootstrap();
            b.group(worker_group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .handler(new ChannelInitializer<SocketChannel>()
                {
                    @Override
                     public void initChannel(SocketChannel ch) throws Exception
                     {
                        ChannelPipeline pipe = ch.pipeline();
                        
                        // 解碼器，長度欄位為 short 型態占兩個位元組，解碼後移除長度欄位
                        /*Reject if frame length exceeds specified, discard everything.*/
                        pipe.addLast(new LengthFieldBasedFrameDecoder(Short.MAX_VALUE, 0, 2, 0, 2));

                        // 編碼器，長度欄位為 short 型態占兩個位元組
                        pipe.addLast(new LengthFieldPrepender(2));

                        // 送至邏輯處理層
                        pipe.addLast(new NettyServerHandler());
                        
                        // read timeout
                        pipe.addLast(new ReadTimeoutHandler(50));
                     }
                });
        
            // Start the client.
            ChannelFuture f = b.connect(socket_address.getAddress(), socket_address.getPort()).sync();
        
            LogManage.PrintError("Netty Client Connect IP:" + socket_address.getHostString()  + " Port:"+ socket_address.getPort() +"...Success!!");
            
            // Wait until the connection is closed.
            f.channel().closeFuture().sync();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            // The connection is closed, there is no need to re-block.
            worker_group.shutdownGracefully();
        }
    }

	/**
	 * 新增 Logic 物件配置到對應的功能編號
	 * @param logic_type 邏輯功能編號
	 * @param logic_obj 要配置的物件
	 */
	@Override
	public void addLogic(int logic_type, CommonLogic logic_obj) {
		LogicManage.addLogic(logic_type, logic_obj);
	}

	/**
	 * 新增 Logic 物件(多筆)
	 * @param logics Key:邏輯功能編號、Value:邏輯物件
	 */
	@Override
	public void addLogic(ConcurrentHashMap<Integer, CommonLogic> logics) {
		// Each entry is handed to LogicManage under its key; this overload does no duplicate check
		// of its own.
		for ( int logic_type : logics.keySet() )
		{
			LogicManage.addLogic(logic_type, logics.get(logic_type));
		}
	}
	
	/**
	 * 新增 Logic 物件由 properties 解析
	 * @param classpath 指定的Package_Name
	 * @param bundle ("ActionID" = "Class 實作名稱"，範例 "100041" = "ActionObj")
	 * @return false:無 Logic 被加入  true:有 Logic 被加入
	 */
	@Override
	public boolean addLogic(String classpath, ResourceBundle bundle) {
		int iCount = 0;
		// A null bundle or an empty classpath returns false before any class is loaded.
		if (bundle == null || classpath.isEmpty())
			return false;

		CommonLogic element = null;
		String logicClassName = "";
		int iActionID = 0;
		for (String s : bundle.keySet()) {
			try {
				// Keys must be integers; a key that does not parse throws and is handled by the
				// catch, and the loop moves to the next key.
				iActionID = Integer.parseInt(s);
				logicClassName = bundle.getString(s);

				if (!logicClassName.isEmpty()) {
					// With classpath "com.cytatec.logic" and the entry "100041" = "ActionObj", the
					// class com.cytatec.logic.ActionObj is created through its no-argument
					// constructor and cast to CommonLogic. A missing class or a failed cast ends
					// up in the catch.
					element = (CommonLogic) Class.forName(classpath + "." + logicClassName).newInstance();
					if (element != null) {
						// An action ID that is already registered is only logged: the first object
						// stays, and the new one is neither added nor counted.
						if (LogicManage.logicContains(iActionID)) {
							LogManage.PrintError("[Error] Append Logic Type:" + iActionID + ",Class:" + classpath + "."
									+ logicClassName + " ,Action ID 重覆  請查明 logic_type_def.properties / server_logic_type_def.properties....Failure!!!");
						} else {
							LogicManage.addLogic(iActionID, element);
							LogManage.PrintInfo("[Success] Append Logic Type:" + iActionID + ",Class:" + classpath + "."
									+ logicClassName + "....Success!!!");
							iCount += 1;
						}
					} else
						LogManage.PrintError("[Error] Append Logic Type:" + iActionID + ",Class:" + classpath + "."
								+ logicClassName + " ,CommonLogic is NULL ,麻煩查明 Logic newInstance() 未被實作....Failure!!!");
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogManage.PrintError("logictype Error:Can not find Logic or logic have error!! Type = " + iActionID);
			}
		}

		// True only if at least one logic object was newly registered; skipped duplicates and
		// failures count for nothing.
		if (iCount >= 1)
			return true;
		else
			return false;
	}

	/**
	 * 新增 指定的事件類型 與 對應的 Listener Interface
	 * @param event_type 事件類型
	 * @param event_listener_array Listener Interface Array
	 */
	@Override
	public void addListener(EventTypes event_type, EventListener[] event_listener_array) {
		// The listener map is created on first use; put replaces any array already stored for the
		// same event type.
		if (NettyServerHandler.listener_list == null)
			NettyServerHandler.listener_list = new ConcurrentHashMapV8<EventTypes, EventListener[]>();
		NettyServerHandler.listener_list.put(event_type, event_listener_array);
	}

	/**
	 * 新增 指定的 ExecuteLogicInterceptor Array
	 * @param execute_logic_interceptor ExecuteLogicInterceptor Array
	 */
	@Override
	public void addExecuteLogicInterceptor(ExecuteLogicInterceptor[] execute_logic_interceptor) {
		if (NettyServerHandler.interceptor_list == null)
			NettyServerHandler.interceptor_list = new CopyOnWriteArrayList<ExecuteLogicInterceptor>();
		List<ExecuteLogicInterceptor> execute_logic_interceptor_list = Arrays.asList(execute_logic_interceptor);
		// Interceptors are appended after any already in the list, in array order, and duplicates
		// are kept.
		NettyServerHandler.interceptor_list.addAll(execute_logic_interceptor_list);
	}
	
	public static void main(String[] args)
    {
        NettyServerPlugin ns = new NettyServerPlugin();
        try
        {
            // Blocks in startServer; after the socket closes, the restart executor keeps the
            // server running.
            ns.startServer(8888, 10 , 10);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Server 只允許 IP 白單進入
	 * 若無 ip_WhiteList 則建立
	 * 將 bundle 中的 IP 加入 ip_WhiteList (CopyOnWriteArrayList)
	 * @param bundle : whiteList文檔
	 * @return false:無符合條件的加入  true:有IP被加入
	 */
	@Override
	public boolean addWhiteList(ResourceBundle bundle) {
		
		int iCount = 0;
		
		if (bundle == null)
		{
			return false;
		}
		
		// Created lazily, so the handler's list stays null until some add method runs.
		if (NettyServerHandler.ip_WhiteList ==null)
		{
			NettyServerHandler.ip_WhiteList  = new CopyOnWriteArrayList<String>();
		}
		
		String ipAddress = "";
		
		for (String s : bundle.keySet()) {
			try
			{
				ipAddress = bundle.getString(s);

	            // Every non-empty value is appended without a duplicate check, so the same IP
	            // under two keys is listed twice. A key whose value is not a string throws and is
	            // skipped by the catch.
	            if (!ipAddress.isEmpty())
	            {
	            	//將白名單加入 CopyOnWriteArrayList
	            	NettyServerHandler.ip_WhiteList.add(ipAddress);
	            	iCount += 1;
	            }
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		if (iCount >= 1)
		{
		   return true;
		}
		else
		{
		   return false;
		}
	}

	/**
	 * Server 只允許 IP 白單進入
	 * 若無 ip_WhiteList 則直接使用 list
	 * 否則將 list 中的 IP 加入 ip_WhiteList
	 * @param list : whiteList IP 清單
	 * @return false:無符合條件的加入  true:有IP被加入
	 */
	@Override
	public boolean addWhiteList(CopyOnWriteArrayList<String> list) {
		
		// An empty list returns false and changes nothing.
		if (list.size() >= 1)
		{
			if (NettyServerHandler.ip_WhiteList != null)
			{
				ListIterator<String> it = list.listIterator();
				// Appends every entry, duplicates included, to the existing list.
				while(it.hasNext())
					NettyServerHandler.ip_WhiteList.add(it.next());
			}
			else
			{
				// With no existing list, the caller's list object itself becomes the shared
				// whitelist, so later edits the caller makes to it take effect there.
				NettyServerHandler.ip_WhiteList = list;
			}
	        return true;
		}
		else
			return false;
	}
	
	/**
	 * Server 只允許 IP 白單進入
	 * 若無 ip_WhiteList 則建立
	 * 將 ip 加入 ip_WhiteList (CopyOnWriteArrayList)
	 * @param ip : 指定允許的 IP
	 * @return false:沒有IP被加入  true:IP或已被加入
	 */
	@Override
	public boolean addWhiteList(String ip) {
		
		if (!ip.isEmpty())
		{
			if (NettyServerHandler.ip_WhiteList ==null)
			{
				NettyServerHandler.ip_WhiteList = new CopyOnWriteArrayList<String>();
			}
			
			//是否已存在
			if (NettyServerHandler.ip_WhiteList.contains(ip))
				return true;
			
			NettyServerHandler.ip_WhiteList.add(ip);
			return true;
		}
		else
			return false;
	}

	/**
	 * 新增 IP 黑名單
	 * 若無 ip_BlackList 則建立
	 * 將 bundle 中的 IP 加入 ip_BlackList (CopyOnWriteArrayList)
	 * @param bundle : blackList文檔
	 * @return false:無符合條件的加入  true:有IP被加入
	 */
	@Override
	public boolean addBlackList(ResourceBundle bundle) {
		
		int iCount = 0;
		
		if (bundle == null)
		{
			return false;
		}
		
		// Created lazily on first use, as with the whitelist.
		if (NettyServerHandler.ip_BlackList ==null)
		{
			NettyServerHandler.ip_BlackList = new CopyOnWriteArrayList<String>();
		}
		
		String ipAddress = "";
		
		for (String s : bundle.keySet()) {
			try
			{
				ipAddress = bundle.getString(s);

	            // As with the whitelist bundle, non-empty values are appended with no duplicate
	            // check, and each one counts toward the true result.
	            if (!ipAddress.isEmpty())
	            {
	            	//將黑名單加入 CopyOnWriteArrayList
	            	NettyServerHandler.ip_BlackList.add(ipAddress);
	            	iCount += 1;
	            }
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		if (iCount >= 1)
		{
		   return true;
		}
		else
		{
		   return false;
		}
	}
	
	/**
	 * 新增 IP 黑名單
	 * 若無 ip_BlackList 則直接使用 list
	 * 否則將 list 中的 IP 加入 ip_BlackList
	 * @param list : blackList IP 清單
	 * @return false:無符合條件的加入  true:有IP被加入
	 */
	@Override
	public boolean addBlackList(CopyOnWriteArrayList<String> list) {
		if (list.size() >= 1)
		{
			if (NettyServerHandler.ip_BlackList != null)
			{
				ListIterator<String> it = list.listIterator();
				while(it.hasNext())
					NettyServerHandler.ip_BlackList.add(it.next());
			}
			else
				NettyServerHandler.ip_BlackList = list;
			return true;
		}
		else
			return false;
	}
	
	/**
	 * 新增 IP 黑名單
	 * 若無 ip_BlackList 則建立
	 * 將 ip 加入 ip_BlackList (CopyOnWriteArrayList)
	 * @param ip : 指定的 IP
	 * @return false:沒有IP被加入  true:IP或已被加入
	 */
	@Override
	public boolean addBlackList(String ip) {
		
		if (!ip.isEmpty())
		{
			if (NettyServerHandler.ip_BlackList ==null)
			{
				NettyServerHandler.ip_BlackList = new CopyOnWriteArrayList<String>();
			}
			
			//是否已存在
			if (NettyServerHandler.ip_BlackList.contains(ip))
				return true;
			
			NettyServerHandler.ip_BlackList.add(ip);
			return true;
		}
		else
			return false;
	}
	
	@Override
	public boolean removeWhiteList(String ip) {
		if (NettyServerHandler.ip_WhiteList != null)
		{
			//是否已存在
			if (NettyServerHandler.ip_WhiteList.contains(ip))
			{
				// remove takes out only the first matching entry, so an IP added twice through a
				// bundle stays listed once.
				NettyServerHandler.ip_WhiteList.remove(ip);
				return true;
			}
			else
				return false;
		}
		else
			return false;
	}
	
	@Override
	public boolean removeBlackList(String ip) {
		if (NettyServerHandler.ip_BlackList != null)
		{
			//是否已存在
			if (NettyServerHandler.ip_BlackList.contains(ip))
			{
				// As with the whitelist, only the first matching entry is removed.
				NettyServerHandler.ip_BlackList.remove(ip);
				return true;
			}
			else
				return false;
		}
		else
			return false;
	}
	
	@Override
	public void ShutDown() {
		LogManage.PrintInfo("NettyServerPlugin.ShutDown()!!");

		    // 關閉池
		if (NettyServerPlugin.worker_group != null)
			NettyServerPlugin.worker_group.shutdownGracefully();
		// Only the current groups are shut down, each skipped if null; the restart executor and
		// the logging scheduler are left as they are.
		if (NettyServerPlugin.boss_group != null)
			NettyServerPlugin.boss_group.shutdownGracefully();
	}
	
	private static class ServerScheduledRunnable implements Runnable{
		
		@Override
		public void run() {
			// Runs on the shared scheduler and reports the handler's current channel count at the
			// rate chosen in ServerStart.
			LogManage.PrintError("Netty Server Connection Number:" + NettyServerHandler.channelSize());
		}
		
	}
	
	@Override
	public NettyClientChannel getClientChannel() {
		
		LogManage.PrintInfo("NettyServerPlugin.getClientChannel()!!");
		// Logs the call and returns null; this plugin hands out no client channel.
		return null;
	}
	
	/** 依序開啟執行緒*/
	public static boolean ThreadStart()
	{
		try
		{
			for (Thread thread : listThreads)
			{
				// Threads start in list order with a 64 ms gap between starts. A thread that was
				// already started throws, which is not caught here. An interrupted sleep ends the
				// loop early, but the method still returns true.
				thread.start();
				Thread.sleep(64);
			}
		} catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}
		
		return true;
	}

	/** 依序關閉執行緒*/
	@SuppressWarnings("deprecation")
	public static boolean ThreadStop()
	{
		try
		{
			for (Thread thread : listThreads)
			{
				// Threads are stopped in the same list order with the same 64 ms gap, and the
				// method returns true even if the loop was cut short by an interrupt.
				thread.stop();
				Thread.sleep(64);
			}
		} catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}

		return true;
	}

}
