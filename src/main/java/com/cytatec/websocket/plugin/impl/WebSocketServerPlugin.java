/*
 * Runs a Netty HTTP/WebSocket server and, separately, blocking TCP clients with 2-byte length
 * framing. startServer or StartServer stores the port or address and thread counts in static
 * fields, builds the two event-loop groups, then calls ServerStart, which binds and blocks until
 * the server channel closes. Its finally block shuts the groups down and calls ReStart, which
 * waits five seconds on a one-thread executor and starts again from the stored settings. Logic,
 * listeners, interceptors and IP white and black lists are passed to LogicManage or stored in
 * static fields of HttpSocketHandler, the handler that ends the server pipeline. While the server
 * is bound, a scheduled task logs the connection count.
 */
package com.cytatec.websocket.plugin.impl;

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
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.SelfSignedCertificate;
import io.netty.handler.stream.ChunkedWriteHandler;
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

public class WebSocketServerPlugin implements ServerPlugin {
	
	//定时任务
	private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
	/**
	 * Null means no logging task is live; ServerStart uses this to choose between scheduling a new
	 * task and replacing the current one.
	 */
	private static ScheduledFuture<?> scheduleFuture = null;
	
	//存储创建出来的所有Thread
	private static List<Thread> listThreads = new CopyOnWriteArrayList<>();
	
	static final String WEBSOCKET_PATH = "/websocket";
	/**
	 * Read once when the class loads: true when the JVM has any "ssl" system property, whatever
	 * its value, e.g. -Dssl.
	 */
	static final boolean SSL = System.getProperty("ssl") != null; 
	
	/**
	 * Static, so each start overwrites both groups, and ShutDown and ServerStart's finally block
	 * act on whichever groups were set last.
	 */
	private static EventLoopGroup boss_group = null; 
	private static EventLoopGroup worker_group = null; 
	
	private static int processors = Runtime.getRuntime().availableProcessors();
	
	//BOSS线程数量
	private static Integer bossGroupNum = 1;
	
	public static Integer getBossGroupNumber() {
		return bossGroupNum;
	}
	
	public static Integer setBossGroupNumber(Integer boss_group_number) {
		bossGroupNum = 2;
		return bossGroupNum;
	}
	
	//ThreadPool_Num Number
	private static Integer workerGroupNum = 32;
	
	public static Integer getWorkerGroupNumber() {
		return workerGroupNum;
	}
	
	public static Integer setWorkerGroupNumber(Integer number) {
		
		// Worker count is the larger of the processor count and 32: 16 processors give 32, 48 give
		// 48.
		if (processors > 32) {
			
			workerGroupNum = processors;

		} else {

			workerGroupNum = 32;

		}
		
		return workerGroupNum;
	}
	
	//WebSocket Server Port Number
	private static Integer srv_port = 8888;
	
	public static Integer getServerPort() {
		
		return srv_port;
		
	}
	
	public static Integer setServerPort(Integer port_number) {
		
		srv_port = port_number;
		return srv_port;
		
	}
	
	private static InetSocketAddress socketAddress = null;
	
	public static InetSocketAddress getSocketAddress() {
		
		return socketAddress;
		
	}
	
	/**
	 * This also copies the port into srv_port. From then on, until startServer clears it,
	 * getSocketAddress() is non-null, so binds and restarts use this address instead of srv_port.
	 * A null argument throws here.
	 */
	public static InetSocketAddress setSocketAddress(InetSocketAddress socket_address) {
		
		socketAddress = socket_address;
		setServerPort(socket_address.getPort());
		
		return socketAddress;
		
	}
	
	/**
	 * start websocket server
	 * @throws Exception
	 */
	public void startServer(int port_num, int boss_group_num, int worker_group_num) throws Exception {
		
		setServerPort(port_num);
		// Clearing the address makes ServerStart, and every later ReStart, bind by port only, on
		// the wildcard address.
		socketAddress = null;
		setBossGroupNumber(boss_group_num);
		setWorkerGroupNumber(worker_group_num);
		
		//定义BOSS线程池
		boss_group = new NioEventLoopGroup(getBossGroupNumber());
		//定义WORKER线程池
		worker_group = new NioEventLoopGroup(getWorkerGroupNumber());
		
		// Blocks the calling thread until the server channel closes.
		ServerStart();

	}
	
	/**
	 * Start WebSocket Server
	 * @param socket_address
	 * Web Socket Host IP 
	 * WebSocket Port Number
	 */
	public void StartServer(InetSocketAddress socket_address, int boss_group_num, int worker_group_num) throws Exception {
		
		// A null address returns without starting the server or changing any stored setting.
		if (socket_address == null) return;
		
		setBossGroupNumber(boss_group_num);
		setWorkerGroupNumber(worker_group_num);
		setSocketAddress(socket_address);
		
		//定义BOSS线程池
		boss_group = new NioEventLoopGroup(getBossGroupNumber());
		//定义WORKER线程池
		worker_group = new NioEventLoopGroup(getWorkerGroupNumber());
		
		ServerStart();

		
	}
	
	public void ServerStart () {
		
		try {
			
			final SslContext sslCtx; 
			
			if (SSL) {
				
				 SelfSignedCertificate ssc = new SelfSignedCertificate();
				 // A new self-signed certificate is generated on every start, so clients see a
				 // different certificate after each restart.
				 sslCtx = SslContextBuilder.forServer(ssc.certificate(), ssc.privateKey()).build();	
				
			} else {
				 sslCtx = null;							
			}
			
			ServerBootstrap bootstrap = new ServerBootstrap();
			bootstrap.group(boss_group, worker_group).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<SocketChannel>() {

				@Override
				public void initChannel(SocketChannel ch) throws Exception {
					
					ChannelPipeline pipe = ch.pipeline();
					
					if (sslCtx != null) {
						// The SSL handler goes first so bytes are decrypted before the HTTP codec
						// decodes them.
						pipe.addLast(sslCtx.newHandler(ch.alloc()));
					}
					
			        pipe.addLast(new HttpServerCodec());
			        // Merges a request and its content parts into one full message of at most
			        // 65536 bytes of content, so the handler below never sees partial requests.
			        pipe.addLast(new HttpObjectAggregator(65536));
					pipe.addLast(new ChunkedWriteHandler()); 
					
					// A new handler instance is created for each accepted connection and sits
					// last, receiving the aggregated messages.
					pipe.addLast(new HttpSocketHandler());
				}
	
				
			})
			.option(ChannelOption.SO_BACKLOG, 1024)
			.childOption(ChannelOption.SO_KEEPALIVE, true);
			
			ChannelFuture f = null;
			
			// An address set through setSocketAddress binds to that IP and port; otherwise only
			// the stored port is used.
			if (getSocketAddress() != null) {
				
				f = bootstrap.bind(getSocketAddress().getAddress(), getSocketAddress().getPort()).sync();
				
			} else {
				
				// With port 0 the system picks a free port; the log below reads the real port back
				// from the bound channel.
				f = bootstrap.bind(getServerPort().intValue()).sync();
				
			}
			
			
			
			// After a normal close scheduleFuture was cleared, so each such restart logs every 30
			// seconds; if a task is still live it is cancelled and replaced by one that logs every
			// 180 seconds.
			if (scheduleFuture == null){
				
				scheduleFuture = scheduler.scheduleAtFixedRate(new ServerScheduledRunnable(), 30, 30, TimeUnit.SECONDS);
				
			} else {
				
				scheduleFuture.cancel(true);
				scheduleFuture = null;
				scheduleFuture = scheduler.scheduleAtFixedRate(new ServerScheduledRunnable(), 180, 180, TimeUnit.SECONDS);
				
			}
			
			// socketAddress is only set when started through an InetSocketAddress
			InetSocketAddress log_address = socketAddress != null ? socketAddress
					: (InetSocketAddress) f.channel().localAddress();
			
			LogManage.PrintError("Web Socket Server Host:" + log_address.getHostString()
					+ ", Port:" + log_address.getPort() + "...Success!!");
			
			// Blocks here until the server channel closes, for example once its event-loop groups
			// are shut down.
			f.channel().closeFuture().sync();	
			
			// Stops the count logging while the server is down; clearing the handle lets the next
			// start schedule the 30-second task again.
			if (scheduleFuture != null) {
				
				scheduleFuture.cancel(true);
				scheduleFuture = null;
				
			}
		
			LogManage.PrintError("Netty Server Close Host:" + log_address.getHostString()
					+ ", Port:" + log_address.getPort() + "...Success!!");

		} catch (Exception e) {
			
			// Any failure, including a bind error, is printed and swallowed; the finally block
			// still runs, so a failed bind is retried after five seconds.
			e.printStackTrace();
			
		} finally {
			
			worker_group.shutdownGracefully();
			boss_group.shutdownGracefully();
			
			// Runs after every exit from ServerStart, normal or failed, so the server is started
			// again from the stored settings.
			ReStart();
			
		}
		
	}
	
	/**
	 * Per-instance single thread: the restart task runs here and then blocks inside ServerStart,
	 * and the ReStart that follows from it queues behind the running task until that task returns.
	 */
	private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
	
	
	public void ReStart () {
		
		try {
			
			executor.execute(new Runnable(){

				@Override
				public void run() {
					
					try {
						
						TimeUnit.SECONDS.sleep(5);
						
						try {
							
							// The address path is taken only while an address is set; startServer
							// clears it, so once restarted by port, later restarts stay on the
							// port path.
							if (getSocketAddress() != null) {
								
								StartServer(getSocketAddress(), getBossGroupNumber(), getWorkerGroupNumber());
								
							} else {
								
								startServer(getServerPort(), getBossGroupNumber(), getWorkerGroupNumber());
								
							}
							
							
						} catch (Exception e) {
							
							e.printStackTrace();
							LogManage.PrintError("Netty Server Restart Error:"
									+ e.getMessage() + "...Error!!");
							
						}
					
					} catch (InterruptedException e) {
						
						// An interrupt during the wait abandons this restart, and nothing here
						// schedules another attempt.
						e.printStackTrace();
						LogManage.PrintError("Netty Server Restart Error:"
								+ e.getMessage() + "...Error!!");
						
					}
					
				}
				
			});
		
		} catch (Exception e) {
			
			e.printStackTrace();
			
		}
		
	}
	
	
	public void startClient(String host, int port) throws Exception {
		
		// Each call owns a two-thread group, shut down in finally when the connection ends or
		// fails.
		EventLoopGroup worker_group = new NioEventLoopGroup(2);
        try {
        	
            Bootstrap bootstrap = new Bootstrap(); 
            bootstrap.group(worker_group).channel(NioSocketChannel.class)
               .option(ChannelOption.TCP_NODELAY, true)
               .handler(new ChannelInitializer<SocketChannel>() {
                   @Override
                   public void initChannel(SocketChannel ch) throws Exception {
                       ChannelPipeline pipe = ch.pipeline();
                       // Reads a 2-byte length at offset 0 and strips it, with frames limited to
                       // 32767 bytes: bytes 00 05 followed by five bytes deliver one 5-byte
                       // message.
                       pipe.addLast(new LengthFieldBasedFrameDecoder(Short.MAX_VALUE,0,2,0,2));
                       // Adds a 2-byte length before each outbound message, so a 5-byte write goes
                       // out as 7 bytes.
                       pipe.addLast(new LengthFieldPrepender(2));
                       pipe.addLast(new HttpSocketHandler());
                       // Raises a read timeout after 50 seconds with no data read.
                       pipe.addLast(new ReadTimeoutHandler(50));
                   }
               });
            
            // Blocks until connected, then again at closeFuture until the connection closes;
            // failures are printed and rethrown to the caller.
            ChannelFuture f = bootstrap.connect(new InetSocketAddress(host, port)).sync();
            
			LogManage.PrintError("Netty Client Connect IP:" + host
					+ " Port:" + port + "...Success!!");
            
            f.channel().closeFuture().sync();

        } catch (Exception e) {
        	        	
        	e.printStackTrace();
        	throw e;
        	
        } finally {
        	
            worker_group.shutdownGracefully();
            
        }
		
	}
	
	public void StartClient( InetSocketAddress socket_address) throws Exception {
		
		// A null address returns without connecting.
		if (socket_address == null) return;
		
        EventLoopGroup worker_group = new NioEventLoopGroup(2);
        try {
        	
            Bootstrap bootstrap = new Bootstrap(); 
            bootstrap.group(worker_group).channel(NioSocketChannel.class)
               .option(ChannelOption.TCP_NODELAY, true)
               .handler(new ChannelInitializer<SocketChannel>() {
                   @Override
                   public void initChannel(SocketChannel ch) throws Exception {
                       ChannelPipeline pipe = ch.pipeline();
                       pipe.addLast(new LengthFieldBasedFrameDecoder(Short.MAX_VALUE,0,2,0,2));
                       pipe.addLast(new LengthFieldPrepender(2));
                       pipe.addLast(new HttpSocketHandler());
                       pipe.addLast(new ReadTimeoutHandler(50));
                   }
               });
            
            ChannelFuture f = bootstrap.connect(socket_address.getAddress(), socket_address.getPort()).sync(); 
            
			LogManage.PrintError("Netty Client Connect IP:" + socket_address.getHostString()
					+ " Port:" + socket_address.getPort() + "...Success!!");
			
            f.channel().closeFuture().sync();

        } catch (Exception e) {
        	        	
        	e.printStackTrace();
        	throw e;
        	
        } finally {
        	
            worker_group.shutdownGracefully();
            
        }
		
	}
	
	@Override
	public void addLogic(int logic_type, CommonLogic logic_obj) {
		
		LogicManage.addLogic(logic_type, logic_obj);

	}
	
	@Override
	public void addLogic(ConcurrentHashMap<Integer,CommonLogic> logics){
		
		// Each key's value is fetched from the map again and registered under that key.
		for (int logic_type: logics.keySet()) {
            LogicManage.addLogic(logic_type, logics.get(logic_type));
		}		
	}
	
	@Override
	public boolean addLogic(String classpath ,ResourceBundle bundle) {
		
		// A null classpath throws NullPointerException before this check; a null bundle or an
		// empty classpath returns false.
		if (bundle == null || classpath.isEmpty()) {
		
			return false;
			
		}
		
		return LogicManage.addJSONLogic(classpath, bundle);
		
	}
	

	@Override
	public void addListener(EventTypes event_type, EventListener[] event_listener_array) {
		
		// The map is created on first use, and put replaces any array stored earlier for the same
		// event type.
		if (HttpSocketHandler.listener_list == null) {
			
			HttpSocketHandler.listener_list = new ConcurrentHashMapV8<EventTypes, EventListener[]>();
			
		}

		HttpSocketHandler.listener_list.put(event_type, event_listener_array);
		
	}
	
	@Override
	public void addExecuteLogicInterceptor(ExecuteLogicInterceptor[] execute_logic_interceptor) {
		if (HttpSocketHandler.interceptor_list == null) {
			
			HttpSocketHandler.interceptor_list = new CopyOnWriteArrayList<ExecuteLogicInterceptor>();
			
		}
	
		// Interceptors are appended in array order; repeated calls keep earlier ones and can add
		// duplicates.
		List<ExecuteLogicInterceptor> execute_logic_interceptor_list = Arrays.asList(execute_logic_interceptor);
		HttpSocketHandler.interceptor_list.addAll(execute_logic_interceptor_list);
		
	}
	
	public static void main(String [] args) {

		WebSocketServerPlugin ns = new WebSocketServerPlugin();
		try {
			
			// Blocks for as long as the server runs, since startServer only returns when
			// ServerStart does.
			ns.startServer(8888, 10, 10);
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
		}
		
	}

	@Override
	public boolean addWhiteList(ResourceBundle bundle) {
		int iCount = 0;
		
		if (bundle == null) {
			
			return false;
			
		} else {
			
			if (HttpSocketHandler.ip_WhiteList == null) {
				
				HttpSocketHandler.ip_WhiteList = new CopyOnWriteArrayList<String>();
				
			} 
			
			String ipAddress = "";
			
			// Every non-empty value is appended without a duplicate check, unlike the
			// single-string overload; iCount counts the values added.
			for (String s : bundle.keySet()) {
				
				try {
					
					// ResourceBundle.getString throws ClassCastException for a non-string value;
					// that entry is printed and skipped.
					ipAddress = bundle.getString(s);
					
					if (ipAddress.isEmpty()) {
						
						continue;
						
					} 
					
					HttpSocketHandler.ip_WhiteList.add(ipAddress);
					iCount ++;
					
				} catch (Exception e) {
					
					e.printStackTrace();
					
				}
				
			}
			
			// True only if at least one value was added; an empty bundle returns false but still
			// leaves an empty list in place.
			if (iCount >= 1) return true; 
			
			return false;
			
		}
	
	}
	
	@Override
	public boolean addWhiteList(CopyOnWriteArrayList<String> list) {
		// A null list throws NullPointerException; an empty list returns false and changes
		// nothing.
		if (list.size() < 1) {
			
			return false;
			
		} else {
			
			if (HttpSocketHandler.ip_WhiteList != null) {
				
				ListIterator<String> it = list.listIterator();

				while (it.hasNext()) {
					
					HttpSocketHandler.ip_WhiteList.add(it.next());
					
				}
				
				return true;
				
			} else {
				
				// The caller's list object itself becomes the shared list, so later changes the
				// caller makes to it are seen by HttpSocketHandler.
				HttpSocketHandler.ip_WhiteList = list;
				return true;

			}
			
		}
	
	}
	
	@Override
	public boolean addWhiteList(String ip) {
		if (ip.isEmpty()) {
			
			return false;
			
		} else {
			
			if (HttpSocketHandler.ip_WhiteList == null) {
				
				HttpSocketHandler.ip_WhiteList = new CopyOnWriteArrayList<String>();
				
			} 
			
			// Duplicates are not added again; true means the address is now in the list either
			// way.
			if (HttpSocketHandler.ip_WhiteList.contains(ip) == true) {
				
				return true;
				
			} else {
				
				HttpSocketHandler.ip_WhiteList.add(ip);
				return true;
				
			}
			
		}
	
	}
	
	@Override
	public boolean addBlackList(ResourceBundle bundle) {
		int iCount = 0;
		
		if (bundle == null) {
			
			return false;
			
		} else {
			
			if (HttpSocketHandler.ip_BlackList == null) {
				
				HttpSocketHandler.ip_BlackList = new CopyOnWriteArrayList<String>();
				
			} 
			
			String ipAddress = "";
			
			// Same handling as the white-list bundle overload: non-empty values appended,
			// duplicates allowed, unreadable entries skipped.
			for (String s : bundle.keySet()) {
				
				try {
					
					ipAddress = bundle.getString(s);
					
					if (ipAddress.isEmpty()) {
						
						continue;
						
					} 
					
					HttpSocketHandler.ip_BlackList.add(ipAddress);
					iCount ++;
					
				} catch (Exception e) {
					
					e.printStackTrace();
					
				}
				
			}
			
			if (iCount >= 1) return true; 
			
			return false;
			
		}
	
	}
	
	@Override
	public boolean addBlackList(CopyOnWriteArrayList<String> list) {
		if (list.size() < 1) {
			
			return false;
			
		} else {
			
			if (HttpSocketHandler.ip_BlackList != null) {
				
				ListIterator<String> it = list.listIterator();

				while (it.hasNext()) {
					
					HttpSocketHandler.ip_BlackList.add(it.next());
					
				}
				
				return true;
				
			} else {
				
				// As with the white list, the caller's list object becomes the shared black list.
				HttpSocketHandler.ip_BlackList = list;
				return true;

			}
			
		}
	
	}
	
	@Override
	public boolean addBlackList(String ip) {
		if (ip.isEmpty()) {
			
			return false;
			
		} else {
			
			if (HttpSocketHandler.ip_BlackList == null) {
				
				HttpSocketHandler.ip_BlackList = new CopyOnWriteArrayList<String>();
				
			} 
			
			if (HttpSocketHandler.ip_BlackList.contains(ip) == true) {
				
				return true;
				
			} else {
				
				HttpSocketHandler.ip_BlackList.add(ip);
				return true;
				
			}
			
		}
	
	}
	
	@Override
	public boolean removeWhiteList(String ip) {
		if (HttpSocketHandler.ip_WhiteList == null) {
			
			return false;
			
		} else {
			
			if (HttpSocketHandler.ip_WhiteList.contains(ip) == true) {
				
				// CopyOnWriteArrayList.remove drops only the first matching entry, so duplicates
				// added through the bundle or list overloads can remain.
				HttpSocketHandler.ip_WhiteList.remove(ip);
				
				return true;
			
			} else {
				
				return false;
				
			}
			
		}
		
	}
	
	public boolean removeBlackList(String ip) {
		if (HttpSocketHandler.ip_BlackList == null) {
			
			return false;
			
		} else {
			
			if (HttpSocketHandler.ip_BlackList.contains(ip) == true) {
				
				// Removes only the first matching entry, as in removeWhiteList.
				HttpSocketHandler.ip_BlackList.remove(ip);
				
				return true;
			
			} else {
				
				return false;
				
			}
			
		}
		
	}
	
	/**
	 * 关闭当前服务
	 */
	public void ShutDown() {
		
		LogManage.PrintInfo("NettyServerPlugin.ShutDown()!!");
		
		// The null checks let ShutDown be called before any start.
		if (worker_group != null) worker_group.shutdownGracefully();
		if (boss_group != null) boss_group.shutdownGracefully();
		
	} 
	
	/**
	 * ServerScheduledRunnable
	 * 定义 定时器 打印Server连接数量 
	 *
	 */
	private static class ServerScheduledRunnable implements Runnable {

		@Override
		public void run() {
					
			 // Runs on a scheduler thread at the interval chosen in ServerStart.
			 LogManage.PrintError("Netty Server Connection Number:"
						+ HttpSocketHandler.channelSize());
			
		}
		
	}

	@Override
	public NettyClientChannel getClientChannel() {
		LogManage.PrintInfo("NettyServerPlugin.getClientChannel()!!");

		// Always returns null after logging.
		return null;
		
	}
	
	/**
	 * Starts the stored threads in list order, 64 ms apart; starting a thread that was already
	 * started throws IllegalThreadStateException, which this catch does not handle.
	 */
	public static boolean ThreadStart() {
		
		try {
			
			for (Thread thread : listThreads) {
				
				thread.start();
				Thread.sleep(64);
				
			}
			
			return true;

		} catch (InterruptedException e) {
			
			e.printStackTrace();
			
		}
		
		return true;

	}

	public static boolean ThreadStop() {
		
		try {
			
			for (Thread thread : listThreads) {
				
				thread.stop();
				Thread.sleep(64);
				
			}
			
			return true;

		} catch (InterruptedException e) {
			
			e.printStackTrace();
			
		}
		
		return true;

	}

}
