/*
 * Command-line host that loads a ServerPlugin class by name through reflection, registers logic
 * from a properties bundle, a channel-active listener and a printing interceptor, then starts it
 * as server or client on a background thread. In client mode the main thread reads standard input
 * line by line and sends each line as a REQUEST_TYPE packet. In either mode the main thread then
 * joins itself, so the process keeps running while the plugin works.
 */
package com.cytatec.example;

import com.cytatec.channel.NettyClientChannel;
import com.cytatec.interceptor.ExecuteLogicInterceptor;
import com.cytatec.server.event.EventTypes;
import com.cytatec.server.event.EventListener;
import com.cytatec.server.plugin.ServerPlugin;
import com.cytatec.websocket.plugin.impl.WebSocketServerPlugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;

/**
 * 範例宿主程式：載入 Plugin，交給它 Logic、Listener、Interceptor 後啟動
 * 參數：PluginClassName server PORT | PluginClassName client HOST PORT
 */
public class ExampleHost {

	// Client 送出的封包類型，Server 以 EchoLogic.REPLY_TYPE 回傳
	public static final int REQUEST_TYPE = 1;

	public static void main(String[] args) throws Exception {
		// A client needs host and port, so it needs four arguments; a server needs only the port,
		// so three are enough.
		if (args.length < 3 || (args[1].equals("client") && args.length < 4)) {
			System.out.println("usage: PluginClassName server PORT | PluginClassName client HOST PORT");
			return;
		}
		final ServerPlugin plugin = (ServerPlugin) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		// Any mode word other than "client" starts a server.
		final boolean client = args[1].equals("client");

		// Logic 由 properties 註冊 (WebSocket 為 JSON 邏輯名稱 = Class 名稱)
		String bundle = (plugin instanceof WebSocketServerPlugin) ? "example_json_logic" : "example_logic";
		plugin.addLogic(ExampleHost.class.getPackage().getName(), ResourceBundle.getBundle(bundle));
		EventListener listener = channel -> System.out.println("[Listener] channel active:" + channel.getHashCode());
		plugin.addListener(EventTypes.CHANNEL_ACTIVE, new EventListener[] { listener });
		plugin.addExecuteLogicInterceptor(new ExecuteLogicInterceptor[] { new PrintInterceptor() });

		// 部分 Plugin 的 start 會阻塞，放到自己的執行緒
		new Thread(() -> {
			try {
				// Server mode passes 1 for both bossGroupNum and workerGroupNum.
				if (client)
					plugin.startClient(args[2], Integer.parseInt(args[3]));
				else
					plugin.startServer(Integer.parseInt(args[2]), 1, 1);
			} catch (Exception e) {
				// A failed start only prints the trace, and the main thread keeps running.
				e.printStackTrace();
			}
		}).start();

		if (client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				// The channel is fetched again for each line; while it is null the line is dropped
				// and "not connected" is printed.
				NettyClientChannel channel = plugin.getClientChannel();
				if (channel == null)
					System.out.println("not connected");
				else
					channel.write(REQUEST_TYPE, line.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Plugin 執行中，程式持續執行
		Thread.currentThread().join();
	}
}
