/*
 * Runs a pool of TCP client threads, one per available processor, that each open their own Netty
 * connection to a single target and exchange frames carrying a two-byte length prefix, with
 * PrivateMultiClientHandler handling the messages. The target IP, port and optional socket address
 * are static fields shared by every thread: the PrivateNioClient constructors write them and run()
 * reads them back when it connects. When a connection ends, its thread calls Reconnect, which
 * waits five seconds and then stops and rebuilds every thread through startClient or StartClient.
 * The other public methods fill static registries: logic objects go into LogicManage, and event
 * listeners, interceptors and the white and black IP lists go into static fields of
 * PrivateMultiClientHandler.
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
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class PrivateMultiClientPlugin implements ServerPlugin {
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private static ScheduledFuture<?> scheduleFuture = null;

    private static List<ChannelFuture> futures = new CopyOnWriteArrayList<ChannelFuture>();
    private static InetSocketAddress targetSocketAddress = null;
    private static EventLoopGroup boss_group = null;
    private static EventLoopGroup worker_group = null;
    /**
     * Size of the event loop group that each client thread creates for itself, equal to the
     * processor count at class load.
     */
    private static Integer client_worker_group_num = Runtime.getRuntime().availableProcessors();

    /**
     * These defaults stay in effect only when StartClient is given a null address before any call
     * has set a target.
     */
    private static String targetIP = "localhost";
    private static Integer targetPort = 8080;

    public static String getTargetIP()
    {
        return targetIP;
    }

    /**
     * Each setter returns the value just stored, so a call can be chained into an expression.
     */
    public static String setTargetIP(String ip)
    {
        targetIP = ip;
        return targetIP;
    }

    public static Integer getTargetPort()
    {
        return targetPort;
    }

    public static Integer setTargetPort(Integer port)
    {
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

    //私有獨立執行
    private static List<Thread> listThreads = Collections.synchronizedList(new CopyOnWriteArrayList<>());
    /**
     * Also the modulus in getNextThreadCount, so it must be non-zero there.
     */
    public static  Integer getThreadSize() { return listThreads.size();}


    /**
     * Single-threaded; Reconnect queues at most one restart that has not yet begun.
     */
    private ScheduledExecutorService executor =
            Executors.newScheduledThreadPool(1);

    //server 介面未實作
    @Override
    public void startServer(int port,int bossGroupNum,int workerGroupNum) throws Exception {
        LogManage.PrintInfo("PrivateMultiClientPlugin.startServer()!!");

    }

    //server 介面未實作
    @Override
    public void StartServer(InetSocketAddress socket_address,int bossGroupNum,int workerGroupNum) throws Exception {
        LogManage.PrintInfo("PrivateMultiClientPlugin.StartServer()!!");

    }

    //建立執行序
    private static Integer iCreateThreadCount = Runtime.getRuntime().availableProcessors(); //建立執行序數目
    /**
     * Fixed at class load, so every startClient or StartClient call builds this many threads.
     */
    public static  Integer getCreateThreadCount() {return iCreateThreadCount;}

    //執行序編號
    private static Integer iThreadExecuteCount = 0;
    /**
     * Round-robin index: the counter is incremented and then reduced modulo the current thread
     * count, so with 4 threads and a counter at 0, successive calls return 1, 2, 3, 0, 1. With an
     * empty thread list the modulo throws ArithmeticException.
     */
    public static Integer getNextThreadCount() {
        iThreadExecuteCount++;
        iThreadExecuteCount = iThreadExecuteCount % getThreadSize();
        return iThreadExecuteCount;
    } //取得下一條執行序編號


    @Override
    public void startClient(String ip,int port) throws Exception {
        LogManage.PrintInfo("PrivateMultiClientPlugin.startClient()!!");

        // Old threads are stopped before new ones are built, so two sets of connections never run
        // side by side; this is also how a Reconnect tears down threads that are still connected.
        if (listThreads.size()>=1) { ThreadStop(); listThreads.clear(); } //中斷之前執行序
        synchronized (listThreads) {
            // Every constructor writes the same ip and port into the shared static fields, so all
            // threads of one call connect to the same endpoint.
            for(int i=0;i< getCreateThreadCount();i++) //建立所有執行序(使用CPU數量)
                listThreads.add(new PrivateNioClient(ip,port));
        }
        // Threads start only once the list is full, because ThreadStart walks the list while
        // holding its lock.
        ThreadStart(); //開始執行
    }

    @Override
    public void StartClient(InetSocketAddress socket_address) throws Exception {
        LogManage.PrintInfo("PrivateMultiClientPlugin.StartClient()!!");

        // With a null address the constructors change nothing, so the new threads connect to
        // whatever target was stored before.
        if (listThreads.size()>=1) { ThreadStop(); listThreads.clear(); } //中斷之前執行序
        synchronized (listThreads) {
            for(int i=0;i< getCreateThreadCount();i++) //建立所有執行序(使用CPU數量)
                listThreads.add(new PrivateNioClient(socket_address));
        }
        ThreadStart(); //開始執行
     }

    /**
     * Holds no target of its own; a constructor call rewrites the shared target, so a thread that
     * has not yet connected picks up the latest values when run() reaches connect.
     */
    private class PrivateNioClient extends Thread  {

        public PrivateNioClient(String ip, int port){
            setTargetIP(ip);
            setTargetPort(port);
            setTargetSocketAddress(null);
        }

        public PrivateNioClient(InetSocketAddress socket_address){

            // A null address leaves all three shared target fields as they were.
            if (socket_address!=null) {
                setTargetSocketAddress(socket_address);
                setTargetIP(socket_address.getHostString());
                setTargetPort(socket_address.getPort());
            }
        }

        @Override
        public void run() {
            // Each thread creates its own event loop group and stores it in the shared static.
            // ShutDown therefore reaches only the group stored last; the thread shuts its own
            // group down when it ends.
            EventLoopGroup group = worker_group = new NioEventLoopGroup(client_worker_group_num);
            ChannelFuture f = null;

            try{
                Bootstrap bootstrap = new Bootstrap();

                // TCP_NODELAY sends small frames without waiting to batch them; send and receive
                // buffers are 8 KiB each.
                bootstrap.group(group)
                        .channel(NioSocketChannel.class)
                        .option(ChannelOption.TCP_NODELAY, true)
                        .option(ChannelOption.SO_KEEPALIVE, true)
                        .option(ChannelOption.SO_SNDBUF, 8*1024)
                        .option(ChannelOption.SO_RCVBUF, 8*1024)
                        .handler(
                                new ChannelInitializer<SocketChannel>() {
                                    @Override
                                    public void initChannel(SocketChannel ch) throws Exception {
                                        ChannelPipeline pipe = ch.pipeline();
                                        // Reads a two-byte length at offset 0 and strips those two
                                        // bytes before passing the frame on. For example, 00 05
                                        // followed by five bytes yields one five-byte message. A
                                        // declared length above Short.MAX_VALUE (32767) raises
                                        // TooLongFrameException.
                                        pipe.addLast(new LengthFieldBasedFrameDecoder(Short.MAX_VALUE, 0, 2, 0, 2));
                                        // Outbound messages get their byte length written as a
                                        // two-byte prefix, so an outbound message of 65536 bytes
                                        // or more cannot be encoded.
                                        pipe.addLast(new LengthFieldPrepender(2));
                                        pipe.addLast(new PrivateMultiClientHandler());
                                        // If nothing is read for 120 seconds the channel is
                                        // closed. That completes closeFuture in run(), and the
                                        // thread then triggers a reconnect.
                                        pipe.addLast(new ReadTimeoutHandler(120));
                                    }
                                });

                // A stored socket address takes precedence over targetIP/targetPort. The IP/port pair is
                // used when no address was set, or startClient(ip, port) cleared it.
                if (getTargetSocketAddress()!=null)
                    f = bootstrap.connect(getTargetSocketAddress()).sync(); //阻塞
                else
                    f = bootstrap.connect(new InetSocketAddress(targetIP,targetPort)).sync(); //阻塞

                // The host and port printed come from the fields, which the socket-address
                // constructor keeps in step with the stored address.
                LogManage.PrintError("Netty Private Client Connect IP:" + getTargetIP() + "  Port:" + getTargetPort() + "...Success!!");

                // Blocks until the channel closes, so each thread serves exactly one connection
                // during its life.
                f.channel().closeFuture().sync();

            }catch(Exception e){
                // A refused or unreachable connect ends up here with f still null; the thread then
                // still reaches Reconnect.
                e.printStackTrace();
            }
            finally {
                // A thread stopped by a restart (ThreadStop) closes its own connection too.
                if (f != null)
                    f.channel().close();
                // Shuts down the local reference, not worker_group, which another thread may have
                // overwritten since.
                group.shutdownGracefully();
            }
            // Reached when the connection failed, closed normally or timed out; a thread stopped
            // by ThreadStop ends with ThreadDeath and never gets here.
            Reconnect(); //斷線後重新連線

        }
    }

    //已排定但尚未執行的重新連線
    private static final AtomicBoolean reconnectPending = new AtomicBoolean(false);

    /**
     * Threads that end together schedule one restart: a call made while a restart is still
     * waiting its 5 seconds does nothing.
     */
    public void Reconnect(){

        // compareAndSet lets exactly one caller through. If four threads drop at once, the first
        // flips the flag from false to true and schedules the restart, and the other three see
        // true and return.
        if (!reconnectPending.compareAndSet(false, true))
            return;
        try {
            // The wait and the restart run on the single executor thread, so the ending client
            // thread returns at once.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Waits 5 seconds before rebuilding the clients, so a target that is down
                        // is retried once per delay.
                        TimeUnit.SECONDS.sleep(5);
                        // The flag is cleared before the restart, so if the new threads fail to
                        // connect they can each call Reconnect again. A target that stays down is
                        // therefore retried roughly every five seconds.
                        reconnectPending.set(false);
                        try {
                            // Prefers the stored address, as run() does, so the restart reaches
                            // the same endpoint as the threads it replaces.
                            if(getTargetSocketAddress()!=null)
                                StartClient(getTargetSocketAddress());
                            else
                                startClient(getTargetIP(), getTargetPort());
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogManage.PrintError("Netty Private Server  Reconnect Error:" + e.getMessage() + "...Error!!");
                        }
                    } catch (InterruptedException e) {
                        // An interrupt during the sleep leaves reconnectPending set to true, so
                        // every later Reconnect call returns at once.
                        e.printStackTrace();
                        LogManage.PrintError("Netty Private Server  Reconnect Error:" + e.getMessage() + "...Error!!");
                    }

                }
            });
        }catch(Exception e){
            // If execute rejects the task, the exception is only printed here and reconnectPending
            // stays true.
            e.printStackTrace();
        }

    }


    //注入處理邏輯
    public void addLogic(int logic_type,CommonLogic logic_obj){

        // On a duplicate type the first registered object is kept, and logic_obj is logged and
        // dropped.
        if (LogicManage.logicContains(logic_type)) {
            LogManage.PrintError("[Error] Append Logic Type:" + logic_type + " ,Action ID 重覆  請查明 logic_type_def.properties / server_logic_type_def.properties....Failure!!!");
        } else {
            LogicManage.addLogic(logic_type, logic_obj);
        }
    }

    /**
     * Unlike the single-entry overload, this one registers each entry without a logicContains
     * check.
     */
    public void addLogic(ConcurrentHashMap<Integer,CommonLogic> logics){
        for (int logic_type : logics.keySet()){
            LogicManage.addLogic(logic_type,logics.get(logic_type));
        }
    }

    //注入處理邏輯 By scan properties
    public boolean addLogic(String classpath, ResourceBundle bundle){

        int iCount= 0; //處理有效筆數
        if(bundle!=null && !classpath.isEmpty()){

            CommonLogic element = null;
            String logicClassName = "";
            int iActionID = 0;
            for (String key : bundle.keySet()) {
                try {
                    // A key that is not a number throws NumberFormatException, which is caught
                    // below. iActionID then still holds the previous key's id, and that id is the
                    // one logged.
                    iActionID = Integer.parseInt(key);
                    logicClassName = bundle.getString(key);
                    if (!logicClassName.isEmpty()) {
                        element = (CommonLogic) Class.forName(classpath + "." + logicClassName).newInstance();
                        if (element!=null){
                            if (LogicManage.logicContains(iActionID)) {
                                LogManage.PrintError("[Error] Append Logic Type:" + iActionID + ",Class:"+classpath+"."+logicClassName+" ,Action ID 重覆  請查明 logic_type_def.properties / server_logic_type_def.properties....Failure!!!");
                            } else {

                                LogicManage.addLogic(iActionID, element);
                                LogManage.PrintInfo("[Private].[Success]Append Logic Type:" + iActionID + " Class:" + logicClassName + " ....Success!!!");
                                ++iCount;
                            }
                        }else{
                            LogManage.PrintError("[Error] Append Logic Type:" + iActionID + ",Class:"+classpath+"."+logicClassName+" ,CommonLogic is NULL ,麻煩查明 Logic newInstance() 未被實作....Failure!!!");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogManage.PrintError("logictype Error:Can not find Logic or logic have error!! Type = "+iActionID);
                }
            }

            // True only if at least one class was registered; duplicates and failures do not
            // count.
            if (iCount>=1) return true; else return false;
        }else{
            return false;
        }

    }

    //注入事件
    /*
    将事件类型 (EventTypes) 与其监听列表挂接，
    数据结构为：Map<EventTypes,EventListener[]>。
     */
    public void addListener(EventTypes event_type,EventListener[] event_listener_array) {
        // The registry is created on first use; putting an existing event type replaces its
        // previous listener array.
        if(PrivateMultiClientHandler.listener_list == null){
            PrivateMultiClientHandler.listener_list = new ConcurrentHashMap<EventTypes,EventListener[]>();
        }
        PrivateMultiClientHandler.listener_list.put(event_type,event_listener_array);
    }

    public void addExecuteLogicInterceptor(ExecuteLogicInterceptor[] execute_logic_interceptor){

        if(PrivateMultiClientHandler.interceptor_list == null){
            PrivateMultiClientHandler.interceptor_list= new CopyOnWriteArrayList<ExecuteLogicInterceptor>();
        }

        // Interceptors accumulate across calls in the order given, and duplicates are kept.
        List<ExecuteLogicInterceptor> execute_logic_interceptor_list = Arrays.asList(execute_logic_interceptor);
        PrivateMultiClientHandler.interceptor_list.addAll(execute_logic_interceptor_list);
    }

    /**
     * Starts the client threads against localhost:8888; startClient returns once the threads are
     * started, not once they connect.
     */
    public static void main(String args[]){

        PrivateMultiClientPlugin ns = new PrivateMultiClientPlugin();

        try {
            ns.startClient("localhost",8888);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //白名單By scan properties
    public boolean addWhiteList(ResourceBundle bundle){

        int iCount= 0; //處理有效筆數
        if(bundle!=null){

            if(PrivateMultiClientHandler.ip_WhiteList == null) PrivateMultiClientHandler.ip_WhiteList = new CopyOnWriteArrayList<String>();

            String ipAddress = "";
            for (String key : bundle.keySet()) {
                try {
                    ipAddress = bundle.getString(key);
                    if (!ipAddress.isEmpty()) {
                            PrivateMultiClientHandler.ip_WhiteList.add(ipAddress);
                            ++iCount;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (iCount>=1) return true; else return false;
        }else{
            return false;
        }
    }
    //白名單by CopyOnWriteArrayList<String>
    public boolean addWhiteList(CopyOnWriteArrayList<String> list)
    {
        // A null list throws NullPointerException. If no whitelist exists yet, the caller's list
        // object itself becomes the whitelist, so later changes the caller makes to it show up
        // there.
        if(list.size()>=1){
            if(PrivateMultiClientHandler.ip_WhiteList!=null)
            {
                for (String ipAddress : list) PrivateMultiClientHandler.ip_WhiteList.add(ipAddress);
                return true;
            }
            else {
                PrivateMultiClientHandler.ip_WhiteList = list;
                return  true;
            }
        }else{
            return false;
        }
    }
    //白名單by String
    public boolean addWhiteList(String ip)
    {
        // Unlike the other overloads, this one skips an IP that is already listed, and it returns
        // true in that case too. A null ip throws NullPointerException.
        if(!ip.isEmpty()){
            if(PrivateMultiClientHandler.ip_WhiteList==null) PrivateMultiClientHandler.ip_WhiteList = new CopyOnWriteArrayList<String>();
            if(PrivateMultiClientHandler.ip_WhiteList.contains(ip)) return true;
            PrivateMultiClientHandler.ip_WhiteList.add(ip);
            return true;
        }
        return false;
    }


    //黑名單By scan properties
    public boolean addBlackList(ResourceBundle bundle){

        int iCount= 0; //處理有效筆數
        if(bundle!=null){

            if(PrivateMultiClientHandler.ip_BlackList == null) PrivateMultiClientHandler.ip_BlackList= new CopyOnWriteArrayList<String>();

            String ipAddress = "";
            for (String key : bundle.keySet()) {
                try {
                    ipAddress = bundle.getString(key);
                    if (!ipAddress.isEmpty()) {
                        PrivateMultiClientHandler.ip_BlackList.add(ipAddress);
                        ++iCount;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (iCount>=1) return true; else return false;
        }else{
            return false;
        }
    }
    //黑名單 by CopyOnWriteArrayList
    public boolean addBlackList(CopyOnWriteArrayList<String> list)
    {
        // As with the whitelist, the passed list becomes the blacklist itself when none exists
        // yet.
        if(list.size()>=1){
            if(PrivateMultiClientHandler.ip_BlackList!=null) {
                for (String ipAddress : list) PrivateMultiClientHandler.ip_BlackList.add(ipAddress);
                return true;
            }
            else {
                PrivateMultiClientHandler.ip_BlackList = list;
                return  true;
            }
        }else{
            return false;
        }
    }

    //黑名單 by String
    public boolean addBlackList(String ip)
    {
        // Adds the IP only when it is absent, and returns true whether or not it was added.
        if(!ip.isEmpty()){
            if(PrivateMultiClientHandler.ip_BlackList==null) PrivateMultiClientHandler.ip_BlackList= new CopyOnWriteArrayList<String>();
            if(PrivateMultiClientHandler.ip_BlackList.contains(ip)) return true;
            PrivateMultiClientHandler.ip_BlackList.add(ip);
            return true;
        }
        return false;
    }



    //移除白名單
    public boolean removeWhiteList(String ip)
    {
        // remove takes out only the first occurrence, so an IP that was added twice through a
        // bundle stays listed once.
        if(PrivateMultiClientHandler.ip_WhiteList!=null && PrivateMultiClientHandler.ip_WhiteList.contains(ip))
        {
            PrivateMultiClientHandler.ip_WhiteList.remove(ip);
            return true;
        }else
            return false;

    }


    //移除黑名單
    public boolean removeBlackList(String ip)
    {
        // Like removeWhiteList, this takes out one occurrence and returns false when the list is
        // missing or lacks the IP.
        if(PrivateMultiClientHandler.ip_BlackList!=null && PrivateMultiClientHandler.ip_BlackList.contains(ip))
        {
            PrivateMultiClientHandler.ip_BlackList.remove(ip);
            return true;
        }else
            return false;

    }

    /**
     * Does not stop the client threads. Closing the group ends the connection of the thread that
     * created it, and that thread then goes on to Reconnect.
     */
    public void ShutDown() {
        LogManage.PrintError("NettyServerPlugin.ShutDown()!!");

        if (worker_group!=null){
            worker_group.shutdownGracefully();
        }

        if (boss_group!=null){
            boss_group.shutdownGracefully();
        }

    }

    /**
     * Returns the channel that PrivateMultiClientHandler keeps statically; this plugin does not
     * choose among the connections.
     */
    public NettyClientChannel getClientChannel() {
        LogManage.PrintInfo("PrivateMultiClientPlugin.getClientChannel()!!");
        return  PrivateMultiClientHandler.getClientChannel();
    }


    //啟動所有執行序
    public static boolean ThreadStart()
    {
        try {
            synchronized (listThreads) {
                for (Thread thread : listThreads) {
                    thread.start();
                    Thread.sleep(32);
                }
                return true;
            }
        }catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        return true;
    }

    //停止所有執行序
    public static boolean ThreadStop()
    {
        try {
            synchronized (listThreads) {
                for (Thread thread : listThreads) {
                    // Each stopped thread runs its finally block, which closes its channel and
                    // group, and never reaches Reconnect. The 32 ms pause spaces those shutdowns
                    // out.
                    thread.stop();
                    Thread.sleep(32);
                }
                return true;
            }
        }catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        return true;
    }

}
