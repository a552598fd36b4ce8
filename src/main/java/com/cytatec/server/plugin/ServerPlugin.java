/*
 * Contract a host uses to drive a network plugin. The host registers logic by packet type, by map
 * or from a bundle of type-to-class names, and attaches event listeners and logic interceptors. It
 * keeps IP white and black lists, then starts the plugin as a server or a client and later shuts
 * it down.
 */
package com.cytatec.server.plugin;

import com.cytatec.channel.NettyClientChannel;
import com.cytatec.interceptor.ExecuteLogicInterceptor;
import com.cytatec.server.event.EventListener;
import com.cytatec.server.event.EventTypes;
import com.cytatec.server.logic.CommonLogic;

import java.net.InetSocketAddress;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 宿主程式載入的 Plugin：交給它 Logic、Listener、Interceptor 與 IP 名單後啟動
 */
public interface ServerPlugin {

	/**
	 * startServer takes only a port, while StartServer takes a full socket address; both also take
	 * bossGroupNum and workerGroupNum.
	 */
	void startServer(int port, int bossGroupNum, int workerGroupNum) throws Exception;

	void StartServer(InetSocketAddress socket_address, int bossGroupNum, int workerGroupNum) throws Exception;

	/**
	 * startClient takes a host and port, and StartClient takes a socket address.
	 */
	void startClient(String host, int port) throws Exception;

	void StartClient(InetSocketAddress socket_address) throws Exception;

	/** 加入Logic */
	void addLogic(int logic_type, CommonLogic logic_obj);

	/** 加入Logics */
	void addLogic(ConcurrentHashMap<Integer, CommonLogic> logics);

	/** 加入Logic Class (bundle: "ActionID" = "Class 名稱") */
	boolean addLogic(String classpath, ResourceBundle bundle);

	/** 加入Listener */
	void addListener(EventTypes event_type, EventListener[] event_listener_array);

	/** 加入探針 */
	void addExecuteLogicInterceptor(ExecuteLogicInterceptor[] execute_logic_interceptor);

	/**
	 * In the implementations that IpListTest covers, an add returns false for an empty string, an
	 * empty list, or a bundle whose only values are empty. A remove returns false when the address
	 * is absent.
	 */
	boolean addWhiteList(ResourceBundle bundle);

	boolean addWhiteList(CopyOnWriteArrayList<String> list);

	boolean addWhiteList(String ip);

	boolean addBlackList(ResourceBundle bundle);

	boolean addBlackList(CopyOnWriteArrayList<String> list);

	boolean addBlackList(String ip);

	boolean removeWhiteList(String ip);

	boolean removeBlackList(String ip);

	/** 關閉Server */
	void ShutDown();

	/** 取得Client的Channel */
	NettyClientChannel getClientChannel();
}
