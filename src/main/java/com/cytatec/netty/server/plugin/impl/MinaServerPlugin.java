/*
 * Fulfills the ServerPlugin contract without doing any work. Every method only prints its class
 * and method name to standard output. The boolean methods return false and getClientChannel
 * returns null, so callers see each registration or list change as not applied and never get a
 * client channel. No logic, listener, interceptor or IP list is stored, and no server or client is
 * started.
 */
package com.cytatec.netty.server.plugin.impl;

import com.cytatec.channel.NettyClientChannel;
import com.cytatec.interceptor.ExecuteLogicInterceptor;
import com.cytatec.server.event.EventListener;
import com.cytatec.server.event.EventTypes;
import com.cytatec.server.logic.CommonLogic;
import com.cytatec.server.plugin.ServerPlugin;

import java.net.InetSocketAddress;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MinaServerPlugin implements ServerPlugin {

	/**
	 * Prints and returns; nothing binds to the port, and the group counts are ignored.
	 */
	public void startServer(int port, int bossGroupNum,int workerGroupNum) throws Exception {
		System.out.println("MinaServerPlugin.startServer()!!");
	}

	
	/**
	 * 加入Logic
	 * @param logic_type
	 * @param logic_obj
	 */
	public void addLogic(int logic_type,CommonLogic logic_obj) {
		// The two overloads that follow print the same text, so console output does not tell which
		// addLogic ran.
		System.out.println("MinaServerPlugin.addLogic()!!");
	}

	
	/**
	 * 加入Logics
	 * @param logics
	 */
	public void addLogic(ConcurrentHashMap<Integer,CommonLogic> logics) {
		System.out.println("MinaServerPlugin.addLogic()!!");
	}
	
	
	/**
	 * 加入Logic Class
	 * @param classpath
	 * @param bundle
	 * @return
	 */
	public boolean addLogic(String classpath, ResourceBundle bundle) {
		// Returns false without loading the named class or reading the bundle.
		System.out.println("MinaServerPlugin.addLogic()!!");
		return false;
	}

	
	/**
	 * 加入Listener
	 * @param event_type
	 * @param event_listener_array
	 */
	public void addListener(EventTypes event_type, EventListener[] event_listener_array) {
		// The listener array is not kept, so no event reaches these listeners.
		System.out.println("MinaServerPlugin.addListener()!!");
	}

	
	/**
	 * 加入探針
	 * @param executeLogicInterceptor_array
	 */
	public void addExecuteLogicInterceptor(ExecuteLogicInterceptor[] executeLogicInterceptor_array) {
		// Interceptors are not stored and are never invoked.
		System.out.println("MinaServerPlugin.addExecuteLogicInterceptor()!!");
	}

	public void startClient(String targetIp, int port) throws Exception {
		System.out.println("MinaServerPlugin.startClient()!!");
	}

	
	/**
	 * Method_Description.:加入白名單
	 * @param bundle
	 * @return
	 */
	public boolean addWhiteList(ResourceBundle bundle) {
		System.out.println("MinaServerPlugin.addWhiteList()!!");
		return false;
	}

	
	/**
	 * Method_Description.:加入白名單
	 * @param list
	 * @return
	 */
	public boolean addWhiteList(CopyOnWriteArrayList<String> list) {
		System.out.println("MinaServerPlugin.addWhiteList()!!");
		return false;
	}

	
	
	/**
	 * Method_Description.:加入IP白名單
	 * @param ip
	 * @return
	 */
	public boolean addWhiteList(String ip) {
		System.out.println("MinaServerPlugin.addWhiteList()!!");
		return false;			
	}
	
	

	
	/**
	 * Method_Description.:加入黑名單
	 * @param bundle
	 * @return
	 */
	public boolean addBlackList(ResourceBundle bundle) {
		System.out.println("MinaServerPlugin.addBlackList()!!");
		return false;
	}

	
	/**
	 * Method_Description.:加入黑名單
	 * @param list
	 * @return
	 */
	public boolean addBlackList(CopyOnWriteArrayList<String> list) {
		System.out.println("MinaServerPlugin.addBlackList()!!");
		return false;
	}

	
	
	/**
	 * Method_Description.:加入IP黑名單
	 * @param ip
	 * @return
	 */
	public boolean addBlackList(String ip) {
		System.out.println("MinaServerPlugin.addBlackList()!!");
		return false;
	}

	
	
	/**
	 * Method_Description.:移除白名單IP
	 * @param ip
	 * @return
	 */
	public boolean removeWhiteList(String ip) {
		// Returns false whether or not the IP was ever listed.
		System.out.println("MinaServerPlugin.removeWhiteList()!!");
		return false;
	}

	/**
	 * Method_Description.:移除黑名單IP
	 * @param ip
	 * @return
	 */	
	public boolean removeBlackList(String ip) {
		System.out.println("MinaServerPlugin.removeBlackList()!!");
		return false;
	}

	
	
	/**
	 * Method_Description.:取的Client的Channel
	 * @return
	 */
	public NettyClientChannel getClientChannel() {
		// Always null, so callers must handle the absence of a client channel.
		System.out.println("MinaServerPlugin.getClientChannel()!!");
		return null;
	}

	
	/**
	 * 關閉Server
	 */
	public void ShutDown() {
		// Nothing is running, so there is nothing to stop.
		System.out.println("MinaServerPlugin.ShutDown()!!");
	}

	/**
	 * Separate from startServer above; it also only prints.
	 */
	public void StartServer(InetSocketAddress socket_address, int bossGroupNum,int workerGroupNum) throws Exception {
		System.out.println("MinaServerPlugin.StartServer()!!");
	}
	
	public void StartClient(InetSocketAddress socket_address) throws Exception {
		System.out.println("MinaServerPlugin.StartClient()!!");
	}
}
