/*
 * Runs a Netty TCP server on a daemon thread and holds, in static fields, the settings and
 * registries it uses. startServer or StartServer first stops any earlier server thread. A
 * PrivateNioServer then stores the port or address and the group sizes and builds both event loop
 * groups. Its run() binds, frames each connection's messages with a 2-byte length and hands them
 * to PrivateServerRunnableHandler. When the listening channel closes or binding fails, run() shuts
 * the groups down and calls ReStart(), which starts the server again 5 seconds later with the
 * saved settings. The addLogic, listener, interceptor and white/black list methods write into
 * LogicManage or static fields of PrivateServerRunnableHandler.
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
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PrivateServerRunnablePlugin implements ServerPlugin
{
	/**
	 * One thread, shared across restarts, for the connection-count log; scheduleFuture holds the
	 * single active task so run() can cancel it before scheduling a new one.
	 */
	private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	private static ScheduledFuture<?> scheduleFuture = null;
	
	private static Thread serverThread = null;
	private static EventLoopGroup boss_group = null;
	private static EventLoopGroup worker_group = null;
	/**
	 * Twice the core count, read once at class load; it is the only input to the group sizes set
	 * below.
	 */
	private static Integer processors = Runtime.getRuntime().availableProcessors()*2;
	
	private static Integer bossGroupNum = 32; 
	
	public static Integer getBossGroupNumber()
	{
		return bossGroupNum;
	}
	/**
	 * The stored result depends only on processors: 8 cores give processors 16, so 32; 24 cores
	 * give 48.
	 */
	public static Integer setBossGroupNumber(Integer bossGroup)
	{
		if(processors>32)
		{
			bossGroupNum = processors;
		} else
		{
			bossGroupNum = 32;
		}
		return bossGroupNum;
	}
	
	private static Integer workerGroupNum = 32;
	
	public static Integer getWorkerGroupNumber()
	{
		return workerGroupNum;
	}
	/**
	 * Same rule as setBossGroupNumber, applied to workerGroupNum.
	 */
	public static Integer setWorkerGroupNumber(Integer workerGroup)
	{
		if(processors>32)
		{
			workerGroupNum = processors;
		} else
		{
			workerGroupNum = 32;
		}
		return workerGroupNum;
	}
	
	private static Integer srv_port = 8888;
	public static Integer getServerPort()
	{
		return srv_port;
	}
	public static Integer setServerPort(Integer newport)
	{
		srv_port = newport;
		return srv_port;
	}
	
	private static InetSocketAddress socketAddress = null;
	public static InetSocketAddress getSocketAddress()
	{
		return socketAddress;
	}
	/**
	 * Also copies the address's port into srv_port so the startup log shows it; a null address
	 * throws at getPort() after socketAddress has already been set to null.
	 */
	public static InetSocketAddress setSocketAddress(InetSocketAddress socket_address)
	{
		socketAddress = socket_address;
		setServerPort(socket_address.getPort());
		return socketAddress;
	}
	
	/**
	 * Per-instance single thread for the delayed starts queued by ReStart(), so those starts run
	 * one after another and off the server thread.
	 */
	private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
	

	/**
	 * Settings written by the PrivateNioServer constructor stay in static fields, so the most
	 * recent start call decides what ReStart() uses later.
	 */
	public void startServer(int port,int bossGroupNum,int workerGroupNum) throws Exception
	{
		LogManage.PrintInfo("PrivateServerPlugin.startServer()!!");
		// An older server thread is killed with Thread.stop() and waited for before its
		// replacement is built, so its finally shuts down its own event loop groups before the
		// new PrivateNioServer's constructor overwrites them.
		if(serverThread != null)
		{
			serverThread.stop();
			serverThread.join();
			serverThread = null;
		}
		serverThread = new Thread(new PrivateNioServer(port,bossGroupNum,workerGroupNum));
		if( serverThread!=null )
		{
			// Daemon thread: the server alone does not keep the JVM alive, so the caller's main()
			// must keep running, as this class's main() does.
			serverThread.setDaemon(true);
			serverThread.start();
		}
	}
	
	/**
	 * Binds to one given address instead of all interfaces; the address stays stored, so later
	 * restarts bind to it too.
	 */
	public void StartServer(InetSocketAddress socket_address,int bossGroupNum,int workerGroupNum) throws Exception
	{
		LogManage.PrintInfo("PrivateServerPlugin.StartServer()!!");
		if(serverThread != null)
		{
			serverThread.stop();
			serverThread.join();
			serverThread = null;
		}
		serverThread = new Thread(new PrivateNioServer(socket_address,bossGroupNum,workerGroupNum));
		if( serverThread!=null )
		{
			serverThread.setDaemon(true);
			serverThread.start();
		
		}
	}
	
	public void startClient(String ip,int port) throws Exception
	{
		LogManage.PrintInfo("PrivateServerPlugin.startClient()!!");
		
	}
	
	public void StartClient(InetSocketAddress socket_address) throws Exception
	{
		LogManage.PrintInfo("PrivateServerPlugin.StartClient()!!");
		
	}
	
	
	/**
	 * Private Server Runnable Class
	 */
	private class PrivateNioServer implements Runnable
	{
		/**
		 * Fills the static fields that run() and ReStart() read and creates the groups before
		 * run() starts; clearing socketAddress makes run() bind the port on all interfaces.
		 */
		public PrivateNioServer(int port,int bossNum,int workerNum)
		{
			setBossGroupNumber(bossGroupNum);
			setWorkerGroupNumber(workerGroupNum);
			setServerPort(port);
			socketAddress = null;
			boss_group = new NioEventLoopGroup(getBossGroupNumber());
			worker_group = new NioEventLoopGroup(getBossGroupNumber());
		}
		public PrivateNioServer(InetSocketAddress socket_address,int bossNum,int workerNum)
		{
			setBossGroupNumber(bossGroupNum);
			setWorkerGroupNumber(workerGroupNum);
			setSocketAddress(socket_address);
			boss_group = new NioEventLoopGroup(getBossGroupNumber());
			worker_group = new NioEventLoopGroup(getBossGroupNumber());
		}
		
		public void run()
		{
			try
			{
				ServerBootstrap bootstrap = new ServerBootstrap();
				bootstrap
					.group(boss_group, worker_group)
					.channel(NioServerSocketChannel.class)
					.childHandler(new ChannelInitializer<SocketChannel>()
					{
						public void initChannel(SocketChannel ch) throws Exception
						{
							ChannelPipeline pipe = ch.pipeline();
							// Inbound, a 2-byte big-endian length at offset 0 gives the payload
							// size and is stripped, so bytes 00 05 followed by 5 bytes reach the
							// handler as those 5 bytes; a frame whose header plus payload exceeds
							// 32767 bytes is rejected. Outbound, LengthFieldPrepender adds the
							// same 2-byte header.
							pipe.addLast(new LengthFieldBasedFrameDecoder(Short.MAX_VALUE, 0, 2, 0, 2));
							pipe.addLast(new LengthFieldPrepender(2));						
							// A new handler for each connection; it shares state with this class
							// through its static listener, interceptor and IP list fields.
							pipe.addLast(new PrivateServerRunnableHandler());
						}
					})
					.option(ChannelOption.SO_BACKLOG, 1024)
					.option(ChannelOption.TCP_NODELAY, true)
					.option(ChannelOption.SO_SNDBUF, 8192)
					.option(ChannelOption.SO_RCVBUF, 8192)
					.childOption(ChannelOption.SO_KEEPALIVE, true);
				ChannelFuture f = null;
				// Once a socket address has been set it wins over srv_port, including on every
				// restart, until startServer with a port clears it.
				if(getSocketAddress() != null)
				{
					f = bootstrap.bind(getSocketAddress().getAddress(),getSocketAddress().getPort()).sync();
				} else
				{
					f = bootstrap.bind(getServerPort()).sync();
				}
				
				// At most one connection-count task per run: a task left from an earlier run is
				// cancelled, and the new one fires 180 seconds after bind, then every 180 seconds.
				if (scheduleFuture == null)
		        {
					scheduleFuture = scheduler.scheduleAtFixedRate(new ServerScheduledRunnable(),180,180,TimeUnit.SECONDS);
		        } else
		        {
		        	scheduleFuture.cancel(true);
		        	scheduleFuture = null;
		        	scheduleFuture = scheduler.scheduleAtFixedRate(new ServerScheduledRunnable(),180,180,TimeUnit.SECONDS);
		        }
				LogManage.PrintError("Netty Private Server "+" Port:"+getServerPort()+"...Success!!");
				// Blocks this thread until the listening channel closes, for example when
				// ShutDown() stops the event loop groups.
				f.channel().closeFuture().sync();
				LogManage.PrintError("Netty Private Server "+"Close!!");
				if(scheduleFuture != null)
				{
					scheduleFuture.cancel(true);
					scheduleFuture = null;				
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			} finally
			{
				// Runs on success and on failure alike, before ReStart() queues the next start, so
				// the static group fields still refer to this run's groups here.
				worker_group.shutdownGracefully();
				boss_group.shutdownGracefully();
			}
			// Reached on normal close and on bind failure alike, so any exit of the server loop
			// leads to ReStart(); a thread killed by a new start (ThreadDeath) does not get here.
			// ReStart() re-enters startServer or StartServer after 5 seconds, so a port that
			// cannot be bound is retried every 5 seconds with no limit.
			ReStart();
		}
	}
	
	/**
	 * Returns at once. The queued task sleeps 5 seconds, then calls StartServer when an address is
	 * stored, otherwise startServer, with the saved port and group sizes. By then the calling
	 * server thread has normally finished, so the stop and join in the start methods only clear
	 * its reference.
	 */
	public void ReStart()
	{
			try
			{
			executor.execute( new Runnable()
			{
				@SuppressWarnings("deprecation")
				public void run()
				{
					try
					{
						TimeUnit.SECONDS.sleep(5);
						try
						{
							if(getSocketAddress() != null)
							{
								StartServer(getSocketAddress(),getBossGroupNumber(),getWorkerGroupNumber());
							} else
							{
								startServer(getServerPort(),getBossGroupNumber(),getWorkerGroupNumber());
							}

						}catch(Exception e)
						{
							e.printStackTrace();
							LogManage.PrintError("Netty Private Server "+" Reconnect Error:"+e.getMessage()+"...Error!!");
						}
					} catch(InterruptedException e)
					{
						e.printStackTrace();
						LogManage.PrintError("Netty Private Server "+" Reconnect Error:"+e.getMessage()+"...Error!!");
					}
				}
			});
			}catch(Exception e)
			{
				e.printStackTrace();
			}
	}
	
	/**
	 * Registers one logic object under its type; this overload makes no duplicate check of its
	 * own.
	 */
	public void addLogic(int logic_type,CommonLogic logic_obj)
	{
		LogicManage.addLogic(logic_type,logic_obj);
	}
	
	/**
	 * Every key must map to a non-null value; a missing value is passed through to LogicManage
	 * as null.
	 */
	public void addLogic(ConcurrentHashMap<Integer,CommonLogic> logics)
	{
		for(int logic_type:logics.keySet())
		{
			LogicManage.addLogic(logic_type,logics.get(logic_type));
		}
	}
	
	/**
	 * add logic to logic_list by ResourceBundle
	 * @param classpath is business java class package path
	 * @param bundle is ResourceBundle
	 * @return true is success or false is failure
	 */
	public boolean addLogic(String classpath,ResourceBundle bundle)
	{
		// Each key must parse as an int action ID and each value is a class name under classpath:
		// key 12, value Foo and classpath a.b load a.b.Foo through its no-arg constructor. An ID
		// already registered is logged and skipped, so the first registration stays. A bad key, a
		// class that cannot load, or one that is not a CommonLogic is logged and skipped. A null
		// classpath throws when bundle is non-null.
		int iCount=0;
		if(bundle != null && !classpath.isEmpty())
		{
			CommonLogic element = null;
			String logicClassName="";
			int iActionID=0;
				for(String key :bundle.keySet())
				{
					try
					{
						iActionID = Integer.parseInt(key);
						logicClassName = bundle.getString(key);
						if(!logicClassName.isEmpty())
						{
						element = (CommonLogic)Class.forName(classpath+"."+logicClassName).newInstance();
						if(element != null)
						{
							//检查Logic Type Action ID 是否重复
							if(LogicManage.logicContains(iActionID))
							{
								LogManage.PrintError("[Error] Append Logic Type:"+iActionID+
										 						",Class:"+classpath+"."+logicClassName+" "+
										 								",Action ID 重覆  請查明 logic_type_def.properties / server_logic_type_def.properties....Failure!!!");
							} else
							{
								LogicManage.addLogic(iActionID, element);
								LogManage.PrintInfo("[Private].[Success]Append Logic Type:"+iActionID+" "+
																"Class:"+logicClassName+" "+
																		"....Success!!!");
								iCount++;
							}
						} else
						{
							LogManage.PrintError("[Error] Append Logic Type:"+iActionID+
											 			",Class:"+classpath+"."+logicClassName+" "+
											 			",CommonLogic is NULL ,麻煩查明 Logic newInstance() 未被實作"+
											 			"....Failure!!!");
						}
						}
					} catch(Exception e)
					{
						e.printStackTrace();
						LogManage.PrintError("logictype Error:Can not find Logic or logic have error!! Type = "+iActionID);
					}
				}
			//至少有一個Logic Type 則回傳true(成功)
			if(iCount>=1)
			{return true;}
		}
		return false;
		
	}
	
	/**
	 * Replaces any listener array stored earlier for the same event type; the map is created on
	 * first use.
	 */
	public void addListener(EventTypes event_type,EventListener[] event_listener_array)
	{
		if(PrivateServerRunnableHandler.listener_list == null)
		{
			PrivateServerRunnableHandler.listener_list = new ConcurrentHashMap<EventTypes, EventListener[]>();
		}
		PrivateServerRunnableHandler.listener_list.put(event_type, event_listener_array);
	}
	
	/**
	 * Appends after interceptors added earlier, keeping array order; repeated calls accumulate,
	 * duplicates included.
	 */
	public void addExecuteLogicInterceptor(ExecuteLogicInterceptor[] execute_logic_interceptor)
	{
		if(PrivateServerRunnableHandler.interceptor_list == null)
		{
			PrivateServerRunnableHandler.interceptor_list = new CopyOnWriteArrayList<ExecuteLogicInterceptor>();
		}
		List<ExecuteLogicInterceptor> execute_logic_interceptor_list = Arrays.asList(execute_logic_interceptor);
		PrivateServerRunnableHandler.interceptor_list.addAll(execute_logic_interceptor_list);
	}
	
	/**
	 * The 2 and 2 passed here do not set the group sizes, which still come from the processors
	 * rule.
	 */
	public static void main(String[] args)
	{
		PrivateServerRunnablePlugin ns = new PrivateServerRunnablePlugin();
		try
		{
			ns.startServer(8888,2,2);
			// Server 執行緒為 daemon，main 需持續執行
			Thread.currentThread().join();
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds every non-empty bundle value, using keys only to look values up, with no check for
	 * entries already present, so loading a bundle twice stores each address twice.
	 */
	public boolean addWhiteList(ResourceBundle bundle)
	{
		int iCount=0;
		if(bundle != null)
		{
			if(PrivateServerRunnableHandler.ip_WhiteList == null)
			{
				PrivateServerRunnableHandler.ip_WhiteList = new CopyOnWriteArrayList<String>();
			}
			String ipAddress="";
				for(String key :bundle.keySet())
				{
					try
					{
						ipAddress = bundle.getString(key);
						if(!ipAddress.isEmpty())
						{
							PrivateServerRunnableHandler.ip_WhiteList.add(ipAddress);
							iCount++;
						}
					} catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			//至少有一個ip address 則回傳true(成功)
			if(iCount>=1)
			{return true;}
		}
		return false;
	}
	
	/**
	 * An empty list returns false and changes nothing. With no white list yet, the given list
	 * object itself becomes the stored list, so the caller's later edits change it; otherwise its
	 * entries are appended without a duplicate check.
	 */
	public boolean addWhiteList(CopyOnWriteArrayList<String> list)
	{
		if(list.size()>=1)
		{
			if(PrivateServerRunnableHandler.ip_WhiteList != null)
			{
				for(String ip_address:list)
				{
					PrivateServerRunnableHandler.ip_WhiteList.add(ip_address);
				}
			} else
			{
				PrivateServerRunnableHandler.ip_WhiteList = list;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true whether the address was added or already present; only an empty string gives
	 * false.
	 */
	public boolean addWhiteList(String ip)
	{
		if(!ip.isEmpty())
		{
			if(PrivateServerRunnableHandler.ip_WhiteList == null)
			{
				PrivateServerRunnableHandler.ip_WhiteList = new CopyOnWriteArrayList<String>();
			}
			if(PrivateServerRunnableHandler.ip_WhiteList.contains(ip))
			{
				//ip已存在
				return true;
			} else
			{
				PrivateServerRunnableHandler.ip_WhiteList.add(ip);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same steps as the ResourceBundle white-list overload, applied to ip_BlackList.
	 */
	public boolean addBlackList( ResourceBundle bundle)
	{
		int iCount=0;
		if(bundle != null)
		{
			if(PrivateServerRunnableHandler.ip_BlackList == null)
			{
				PrivateServerRunnableHandler.ip_BlackList = new CopyOnWriteArrayList<String>();
			}
			String ipAddress="";
			for(String key :bundle.keySet())
			{
				try
				{
					ipAddress = bundle.getString(key);
					if(!ipAddress.isEmpty())
					{
						PrivateServerRunnableHandler.ip_BlackList.add(ipAddress);
						iCount++;
					}
				} catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			//至少有一個ip address 則回傳true(成功)
			if(iCount>=1)
			{return true;}
		}
		return false;
	}
	
	/**
	 * Same steps as the list white-list overload: an empty list gives false, and a first list is
	 * stored as the same object.
	 */
	public boolean addBlackList(CopyOnWriteArrayList<String> list)
	{
		if(list.size()>=1)
		{
			if(PrivateServerRunnableHandler.ip_BlackList != null)
			{
				for(String ip_address:list)
				{
					PrivateServerRunnableHandler.ip_BlackList.add(ip_address);
				}
			} else
			{
				PrivateServerRunnableHandler.ip_BlackList = list;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Same steps as addWhiteList(String), applied to ip_BlackList.
	 */
	public boolean addBlackList(String ip)
	{
		if(!ip.isEmpty())
		{
			if(PrivateServerRunnableHandler.ip_BlackList == null)
			{
				PrivateServerRunnableHandler.ip_BlackList = new CopyOnWriteArrayList<String>();
			}
			if(PrivateServerRunnableHandler.ip_BlackList.contains(ip))
			{
				//ip已存在
				return true;
			} else
			{
				PrivateServerRunnableHandler.ip_BlackList.add(ip);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * CopyOnWriteArrayList.remove(Object) drops only the first match, so an address added twice
	 * through a bundle or list overload stays listed.
	 */
	public boolean removeWhiteList( String ip)
	{
		if(PrivateServerRunnableHandler.ip_WhiteList != null && PrivateServerRunnableHandler.ip_WhiteList.contains(ip))
		{
			PrivateServerRunnableHandler.ip_WhiteList.remove(ip);
			return true;
		}
		return false;
	}
	
	/**
	 * Same first-match removal as removeWhiteList.
	 */
	public boolean removeBlackList( String ip)
	{
		if(PrivateServerRunnableHandler.ip_BlackList != null && PrivateServerRunnableHandler.ip_BlackList.contains(ip))
		{
			PrivateServerRunnableHandler.ip_BlackList.remove(ip);
			return true;
		}
		return false;
	}
	
	/**
	 * 每3分鐘定時輸出目前連線數
	 */
	private static class ServerScheduledRunnable implements Runnable
    {
		@SuppressWarnings("deprecation")
		public void run()
        {
			LogManage.PrintError("Netty Private Server "+"Connection Number:"+PrivateServerRunnableHandler.channelSize());
        }
    }
	
	/**
	 * Closing the groups ends the listening channel, which lets run() finish and call ReStart(),
	 * so the server is started again about 5 seconds later.
	 */
	public void ShutDown()
	{
		LogManage.PrintError("NettyServerPlugin.ShutDown()!!");
		if(worker_group!=null)
		{
			worker_group.shutdownGracefully();
		}
		if(boss_group!=null)
		{
			boss_group.shutdownGracefully();
		}
	}
	
	public NettyClientChannel getClientChannel()
	{
		return null;
	}

}
