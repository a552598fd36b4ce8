/*
 * Handles each connection of a Netty server. It keeps a wrapper per channel context, screens
 * remote addresses against a blacklist and a whitelist, answers heartbeats, and dispatches every
 * other packet to a logic object chosen by the packet's leading int type. Registration puts the
 * wrapper in the static channelMap, activation filters the IP and may close the channel, reads
 * decode and dispatch, and unregistration notifies listeners before dropping the wrapper.
 * Listeners, interceptors and address lists are public static fields shared by all handler
 * instances. While one of them is null, its feature is off. Each handler method catches Exception
 * itself and logs it rather than passing it down the pipeline.
 */
package com.cytatec.server.plugin.impl;

import com.cytatec.channel.NettyClientChannel;
import com.cytatec.interceptor.ExecuteLogicInterceptor;
import com.cytatec.netty.server.channel.impl.NettyServerChannel;
import com.cytatec.netty.util.HeartBeatTaskProtos;
import com.cytatec.netty.util.LogManage;
import com.cytatec.netty.util.LogicManage;
import com.cytatec.server.event.EventListener;
import com.cytatec.server.event.EventTypes;
import com.cytatec.server.logic.CommonLogic;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.internal.chmv8.ConcurrentHashMapV8;

import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PrivateServerHandler extends ChannelInboundHandlerAdapter {

    /**
     * Maps an event type to the listeners notified for it, in array order. It is read on every
     * event, so while it is null or lacks a type, no listener runs for that event.
     */
    public static ConcurrentHashMap<EventTypes, EventListener[]> listener_list = null;

    /**
     * Interceptors wrapped around each logic execution. BEFORE hooks run in list order, AFTER
     * hooks in reverse, and null means there are none.
     */
    public static CopyOnWriteArrayList<ExecuteLogicInterceptor> interceptor_list = null;
    /**
     * Remote IPs added through addNodeList. An IP is removed whenever a channel from that address
     * unregisters.
     */
    public static CopyOnWriteArrayList<String> nodeList = null;

    /**
     * Allowed addresses, matched exactly or as segment prefixes. Null admits every address that is
     * not blacklisted, while an empty list admits none.
     */
    public static CopyOnWriteArrayList<String> ip_WhiteList = null;
    /**
     * Blocked addresses, matched the same way. It is checked before the whitelist, so an address
     * on both lists is refused. Null blocks nothing.
     */
    public static CopyOnWriteArrayList<String> ip_BlackList = null;


    /**
     * Maps each registered context to its wrapper. Being static, it is shared by all handler
     * instances. Entries are added in channelRegistered and removed in channelUnregistered. 1024
     * is only the initial capacity.
     */
    private static ConcurrentHashMapV8<ChannelHandlerContext, NettyClientChannel> channelMap = new ConcurrentHashMapV8<ChannelHandlerContext, NettyClientChannel>(1024);

    /**
     * Counts the wrappers in channelMap, that is, registered channels, whether or not they have
     * passed the IP filter yet.
     */
    public static int channelSize() {
        return channelMap.size();
    }


    /**
     * Treats each msg as one whole frame, and the cast requires a ByteBuf. A frame is a 4-byte int
     * type followed by a payload. Type 0 is a heartbeat answered with a fresh heartbeat. Any other
     * type is looked up in LogicManage, runs the BEFORE interceptors, executes the logic unless an
     * interceptor asked to skip, and then runs the AFTER interceptors.
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {

        try {
            if((ctx == null) || (msg == null))
                return;

            ByteBuf buff = (ByteBuf) msg;
            // The retain here is balanced by buff.release() below. ReferenceCountUtil.release(msg)
            // then drops the reference Netty handed in; both run in the finally, even when a read
            // throws, so no path after it may touch buff again.
            buff.retain();
            // Declared before the inner try so the values read survive the finally that releases
            // the buffer.
            int packet_type;
            byte[] read_data;
            try {
                // With fewer than 4 readable bytes, readInt throws. The finally still releases the
                // buffer, and the outer catch logs the error.
                packet_type = buff.readInt();

                if(packet_type != 0)
                    LogManage.PrintDebug("[PrivateServerHandler].[channelRead] packet_type: "+packet_type+" , Channel ID:" +getHashCode(ctx)+ " , Packet Capacity:"+buff.capacity());

                // The payload is every readable byte after the 4 type bytes, read byte by byte
                // after the type.
                read_data = new byte[buff.readableBytes()];

                for(int i = 0; i < read_data.length; i++)
                    read_data[i] = buff.readByte();
            }
            finally {
                buff.release();
                ReferenceCountUtil.release(msg);
            }

            // Example: a frame whose first four bytes are zero gives type 0 and read_data of
            // whatever follows, which this branch ignores. The reply is written with type 0.
            if(packet_type == 0) {

                LogManage.PrintError("[Private].[channelRead]  Server 收到 Client 心跳封包 並且回傳 , Channel ID:" +getHashCode(ctx));
                // The reply goes out through the wrapper created at registration. The ctx.flush in
                // channelReadComplete pushes out anything still buffered.
                getChannel(ctx).write(0, buildHeatBeat());
            }
            else {

                // Only logs a missing type. The lookup below still runs for it.
                if(!LogicManage.logicContains(packet_type)) {
                    LogManage.PrintDebug("[PrivateServer].[channelRead] Channel ID:" +getHashCode(ctx)+ " Logic not found:"+packet_type+", please check if adding game logic using addLogic() before server start");
                }

                // The object returned by newInstance is the one executed. A null result is logged
                // below, and then neither interceptor phase runs.
                CommonLogic game_logic = LogicManage.getExecuteLogic(packet_type).newInstance();

                if(game_logic != null) {

                    // True when any interceptor reported getSkipExecuteLogic after its before
                    // hook.
                    boolean skipExecuteLogic = triggerLogicExecuteInterceptor(ExecuteLogicInterceptor.ExecuteLogicInterceptorState.BEFORE, packet_type, ctx);

                    if(skipExecuteLogic == false) {
                        LogManage.PrintWarring("[PrivateServerHandler].[channelRead] !skipExecuteLogic Logic Type:"+packet_type +"  , Channel ID:" +getHashCode(ctx)+ " ,Protobuf Data:" +read_data.length);
                        // The logic receives the payload without the 4 type bytes, and the same
                        // wrapper that listeners see.
                        game_logic.executeLogic(read_data, getChannel(ctx));
                    }

                    // AFTER hooks run whether or not the logic was skipped, so every before call
                    // is matched by an after call.
                    triggerLogicExecuteInterceptor(ExecuteLogicInterceptor.ExecuteLogicInterceptorState.AFTER, packet_type, ctx);
                }
                else {
                    LogManage.PrintError("[PrivateServerHandler].[channelRead] packet_type: "+packet_type+" ,CommonLogic is NULL ,麻煩查明 Logic newInstance() 未被實作....Failure!!!");
                }


                game_logic = null;
                read_data = null;
            }
        }
        catch(Exception e) {
            // Failures from decoding, lookup, interceptors or logic end here. They are logged and
            // never reach exceptionCaught, so the channel stays open.
            e.printStackTrace();
            LogManage.PrintError("[Exception].[PrivateServer].channelRead() error!! Msg="+e.getMessage() + ", Channel ID:" +getHashCode(ctx));
        }
    }

    /**
     * Netty fires this after channelRegistered, so the wrapper already exists for the
     * CHANNEL_ACTIVE listeners. The empty string passed to FilterIPAddress has no effect, because
     * that method reads the address from the channel.
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {

        try {
            if(ctx == null)
                return;

            LogManage.PrintError("[channelActive] Channel HashCode:" +ctx.toString().hashCode() + " ,  Active!!");

            // 不合法的IP (黑名單或不在白名單內) 直接關閉連線
            if(!FilterIPAddress(ctx, "")) {
                LogManage.PrintError("[channelActive] Channel HashCode:" +getHashCode(ctx) + " ,  IP not allowed, Close!!");
                // Returning here means a refused connection is never announced as active. The
                // close still leads Netty to deliver channelInactive and channelUnregistered, so
                // those listeners do see it.
                ctx.close();
                return;
            }

            triggerListener(EventTypes.CHANNEL_ACTIVE, ctx);
        }
        catch(Exception e) {
            e.printStackTrace();
            LogManage.PrintError("[Exception].[PrivateServer].channelActive() error!! Msg="+e.getMessage());
        }
    }

    /**
     * Only notifies. The wrapper stays in channelMap until channelUnregistered, so listeners here
     * can still reach it.
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {

        try {
            if(ctx == null)
                return;

            LogManage.PrintError("[channelInactive] Channel HashCode:" +getHashCode(ctx) + " ,  Inactive!!");
            triggerListener(EventTypes.CHANNEL_INACTIVE, ctx);
        }
        catch(Exception e) {
            e.printStackTrace();
            LogManage.PrintError("[Exception].[PrivateServerHandler].channelInactive() error!! Msg="+e.getMessage());
        }
    }

    /**
     * The wrapper must be created before notifying, since triggerListener skips all listeners when
     * getChannel finds nothing.
     */
    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {

        try {
            if(ctx == null)
                return;

            LogManage.PrintError("[channelRegistered] Channel HashCode:" +getHashCode(ctx) + " ,  Registered!!");
            addChannel(ctx);

            triggerListener(EventTypes.CHANNEL_REGISTERED, ctx);
        }
        catch(Exception e) {
            e.printStackTrace();
            LogManage.PrintError("[Exception].[PrivateServer].channelRegistered() error!! Msg="+e.getMessage());
        }
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {

        try {
            if(ctx == null)
                return;

            LogManage.PrintError("[channelUnregistered] Channel HashCode:" +getHashCode(ctx) + " ,  Unregistered!!");

            // The remote address may be null. In that case the node list cleanup is skipped, but
            // listeners and removal still run.
            InetSocketAddress address = (InetSocketAddress) ctx.channel().remoteAddress();
            if(address != null) {
                String ip = address.getAddress().getHostAddress();

                // Removes the IP even if other channels from the same address are still open.
                if(removeNodeList(ip)) {
                    LogManage.PrintError("[channelUnregistered] Server IP:" +ip+ " 移除 NodeList map  ....Success!!!");
                }
            }

            // The listeners are triggered before the entry is removed. triggerListener notifies
            // only when getChannel finds a wrapper, so the CHANNEL_UNREGISTERED listeners still get
            // the channel.
            triggerListener(EventTypes.CHANNEL_UNREGISTERED, ctx);
            removeChannel(ctx);
        }
        catch(Exception e) {
            e.printStackTrace();
            LogManage.PrintError("[Exception].[PrivateServerHandler].channelUnregistered() error!! Msg="+e.getMessage());
        }
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {

        try {
            if(ctx == null)
                return;

            LogManage.PrintError("**********  Channel Read Complete !!  **********");

            // Flushes writes queued during this batch of reads, such as heartbeat replies, if they
            // were not flushed already.
            ctx.flush();
            triggerListener(EventTypes.CHANNEL_READ_COMPLETE, ctx);
        }
        catch(Exception e) {
            e.printStackTrace();
            LogManage.PrintError("[Exception].[PrivateServerHandler].channelReadComplete() error!! Msg="+e.getMessage());
        }
    }

    /**
     * Only forwards the change to listeners. This handler itself neither pauses nor resumes reads
     * or writes.
     */
    @Override
    public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {

        try {
            if(ctx == null)
                return;

            LogManage.PrintError("**********  Channel Writability !!  **********");

            triggerListener(EventTypes.CHANNEL_WRITABILITY_CHANGED, ctx);
        }
        catch(Exception e) {
            e.printStackTrace();
            LogManage.PrintError("[Exception].[PrivateServerHandler].channelWritabilityChanged() error!! Msg="+e.getMessage());
        }
    }

    /**
     * Fetches the wrapper for every listener. If the context is not in channelMap, nobody is
     * notified. An exception from one listener stops the rest of the array for this event, and it
     * is logged rather than rethrown.
     */
    private static void triggerListener(EventTypes event_type, ChannelHandlerContext ctx) {
        try {
            if((ctx == null))
                return;

            if (listener_list != null) {
                if (listener_list.get(event_type) != null) {
                    EventListener[] listeners = listener_list.get(event_type);
                    for (EventListener el : listeners) {
                        NettyClientChannel channel = getChannel(ctx);
                        if (channel != null)
                            el.notify(channel);
                    }
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            LogManage.PrintError("[Exception].[PrivateServerHandler].triggerListener() error!! Msg="+e.getMessage());
        }
    }

    /**
     * Returns whether the logic should be skipped. BEFORE calls every interceptor's before, even
     * after one has asked to skip, and ORs their flags. For example, with three interceptors where
     * only the second sets the flag, all three run and the result is true. AFTER always yields
     * false. An exception yields false, so a failing BEFORE phase lets the logic run.
     */
    private static boolean triggerLogicExecuteInterceptor(ExecuteLogicInterceptor.ExecuteLogicInterceptorState state, int packet_type, ChannelHandlerContext ctx) {
        try {
            boolean skipExecuteLogic = false;

            if((ctx == null))
                return skipExecuteLogic;

            if(interceptor_list == null)
                return skipExecuteLogic;

            switch (state) {
                case BEFORE: {
                    for (ExecuteLogicInterceptor interceptor : interceptor_list) {
                        interceptor.before(packet_type, getChannel(ctx));
                        skipExecuteLogic |= interceptor.getSkipExecuteLogic();
                    }
                }
                break;
                case AFTER: {
                    // AFTER hooks run in reverse registration order
                    ListIterator<ExecuteLogicInterceptor> it = interceptor_list.listIterator(interceptor_list.size());
                    while (it.hasPrevious()) {
                        it.previous().after(getChannel(ctx));
                    }
                }
                break;

                // Any state other than BEFORE and AFTER is only logged, and the result stays
                // false.
                default:
                    LogManage.PrintWarring("Not Find State Warring!!");
            }

            return skipExecuteLogic;
        }
        catch(Exception e) {
            e.printStackTrace();
            LogManage.PrintError("[Exception].[PrivateServerHandler].triggerLogicExecuteInterceptor() error!! Msg="+e.getMessage());
            return false;
        }
    }

    /**
     * Closing leads Netty to fire channelInactive and channelUnregistered, which notify listeners
     * and drop the wrapper from channelMap.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {

        try {
            if(ctx == null)
                return;

            LogManage.PrintError("Exception : " + cause.getMessage());
            ctx.close();
        }
        catch(Exception e) {
            e.printStackTrace();
            LogManage.PrintError("[Exception].[PrivateServerHandler].channelUnregistered() error!! Msg="+e.getMessage());

            if(ctx != null)
                ctx.close();
        }
    }

    /**
     * Replaces any wrapper already stored for this context. The wrapper is also set on the
     * channel's NettyServerChannel.CLIENT attribute, so code holding only the channel can reach
     * it. If this fails, the connection is closed, since reads and listeners depend on the
     * wrapper.
     */
    private static void addChannel(ChannelHandlerContext ctx) {
        try {
            if((ctx == null))
                return;

            if(channelMap.containsKey(ctx)) {
                channelMap.remove(ctx);
            }


            NettyServerChannel channel = new NettyServerChannel(ctx);
            if (channel != null) {
                ctx.attr(NettyServerChannel.CLIENT).set(channel);
                channelMap.put(ctx, channel);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            LogManage.PrintError("[Exception].[PrivateServerHandler].addChannel() error!! Msg="+e.getMessage());

            if(ctx != null)
                ctx.close();
        }
    }

    /**
     * Returns null for a context that was never registered or was already removed. triggerListener
     * relies on that null to skip notification.
     */
    private static NettyClientChannel getChannel(ChannelHandlerContext ctx){
        try {
            if ((ctx == null))
                return null;

            return channelMap.get(ctx);
        }
        catch(Exception e) {
            e.printStackTrace();
            LogManage.PrintError("[Exception].[PrivateServerHandler].getChannel() error!! Msg="+e.getMessage());
            return null;
        }
    }


    /**
     * Scans channelMap linearly for the first wrapper whose getHashCode equals hashId. It returns
     * null if none matches or the map is empty. The iteration is weakly consistent, so channels
     * added or removed during the scan may or may not be seen.
     */
    public NettyClientChannel getChannelByHashID(int hashId){
        try {
            if(channelMap.size() >= 1) {

                Set<Map.Entry<ChannelHandlerContext, NettyClientChannel>> entSet = channelMap.entrySet();
                Iterator<Map.Entry<ChannelHandlerContext, NettyClientChannel>> iterator = entSet.iterator();
                while(iterator.hasNext()) {
                    Map.Entry<ChannelHandlerContext, NettyClientChannel> eEntry = iterator.next();

                    if((eEntry.getValue() != null) && (eEntry.getValue().getHashCode() == hashId))
                        return eEntry.getValue();
                }
            }

            return null;
        }
        catch(Exception e) {
            e.printStackTrace();
            LogManage.PrintError("[Exception].[PrivateServerHandler].getChannelByHashID() error!! Msg="+e.getMessage());
            return null;
        }
    }

    /**
     * Removing an absent context does nothing. If removal throws, the channel is closed.
     */
    private static void removeChannel(ChannelHandlerContext ctx) {
        try {
            if((ctx == null))
                return;

            channelMap.remove(ctx);
        }
        catch(Exception e) {
            e.printStackTrace();
            LogManage.PrintError("[Exception].[PrivateServerHandler].removeChannel() error!! Msg="+e.getMessage());

                if (ctx != null)
                    ctx.close();
            }
    }

    /**
     * Only exact matches count here, unlike the address lists. A null ip throws inside the try and
     * yields false.
     */
    private static boolean CheckNodeList(String ip){
        try {
            if (ip.isEmpty() || nodeList == null)
                return false;

            if(nodeList.contains(ip))
                return true;
            else
                return false;
        }
        catch(Exception e) {
            e.printStackTrace();
            LogManage.PrintError("[Exception].[PrivateServerHandler].CheckNodeList() error!! Msg="+e.getMessage());
            return false;
        }
    }

    /**
     * Creates the list on first use and ignores duplicates. It returns true whether the ip was
     * added or already present. On failure it removes the ip if present and returns false.
     */
    private static boolean addNodeList(String ip) {
        try {
            if (ip.isEmpty())
                return false;

            if(nodeList == null) {
                nodeList = new CopyOnWriteArrayList<String>();
            }


            if(nodeList.contains(ip))
                return true;

            nodeList.add(ip);
            return true;
        }
        catch(Exception e) {
            e.printStackTrace();
            LogManage.PrintError("[Exception].[PrivateServerHandler].addNodeList() error!! Msg="+e.getMessage());

            if (!ip.isEmpty()) {
                if(nodeList.contains(ip)) {
                    nodeList.remove(ip);
                }
            }

            return false;
        }
    }

    /**
     * True only when the ip was present and has now been removed.
     */
    private static boolean removeNodeList(String ip){
        try {

            if(nodeList == null)
                return false;

            if(nodeList.contains(ip)) {
                nodeList.remove(ip);
                return true;
            }
            else
                return false;
        }
        catch(Exception e) {
            e.printStackTrace();
            LogManage.PrintError("[Exception].[PrivateServerHandler].removeNodeList() error!! Msg="+e.getMessage());
            return false;
        }
    }


    /**
     * The ip argument is overwritten with the channel's remote host address, so the value passed
     * in never matters. The blacklist is checked first and wins. A remote address that is not an
     * InetSocketAddress, or a null one, ends in the catch and returns false, which makes
     * channelActive close the channel.
     */
    public static boolean FilterIPAddress(ChannelHandlerContext ctx, String ip) {
        try {
            if ((ctx == null))
                return false;

            InetSocketAddress address = (InetSocketAddress) ctx.channel().remoteAddress();
            ip = address.getAddress().getHostAddress();
            LogManage.PrintInfo("[FilterIPAddress] IP:"+ip);

            if(CheckBlackList(ip)) {
                return false;
            }

            if(CheckWhiteList(ip))
                return true;
            else
                return false;
        }
        catch(Exception e) {
            e.printStackTrace();
            LogManage.PrintError("[Exception].[PrivateServerHandler].FilterIPAddress() error!! Msg="+e.getMessage());
            return false;
        }
    }

    public static boolean CheckWhiteList(String ip) {
        try {
            if (!ip.isEmpty()) {
                    if (ip_WhiteList != null) {
                        if (ip_WhiteList.contains(ip))
                            return true;
                        else {
                            // Entries shorter than the IP also match as prefixes ending at an address segment boundary
                            ListIterator<String> it = ip_WhiteList.listIterator();
                            String checkString = "";

                            while (it.hasNext()) {

                                checkString = it.next();

                                // An empty entry would match every address as a prefix, and it
                                // would make charAt(-1) throw in endsAtSegmentBoundary.
                                if(checkString.isEmpty())
                                    continue;

                                // An entry at least as long as the ip can only match exactly,
                                // which contains already checked. This test also keeps
                                // ip.charAt(prefix.length()) in range.
                                if(checkString.length() < ip.length()) {
                                    if(ip.indexOf(checkString) == 0 && endsAtSegmentBoundary(ip, checkString)) {
                                        return true;
                                    }
                                }
                            }
                        }
                        return false;
                    }
                    return true;
                }
                else {
                    LogManage.PrintError("[PrivateServer].[CheckWhiteList] 檢查 IP Address is Empty");
                    return false;
                }
        }
        catch(Exception e) {
            e.printStackTrace();
            LogManage.PrintError("[Exception].[PrivateServerHandler].CheckWhiteList() error!! Msg="+e.getMessage());
            return false;
        }
    }

    static boolean endsAtSegmentBoundary(String ip, String prefix) {
        char last = prefix.charAt(prefix.length() - 1);
        if (last == '.' || last == ':')
            return true;
        char next = ip.charAt(prefix.length());
        return next == '.' || next == ':';
    }

    /**
     * Uses the same matching as CheckWhiteList, but a missing list, an empty ip or an exception
     * all give false, meaning not blocked. In that case FilterIPAddress goes on to decide by the
     * whitelist alone.
     */
    public static boolean CheckBlackList(String ip){
        try {
            if (!ip.isEmpty()) {
                    if (ip_BlackList != null) {
                        if (ip_BlackList.contains(ip))
                            return true;
                        else {
                            // Entries shorter than the IP also match as prefixes ending at an address segment boundary
                            ListIterator<String> itb = ip_BlackList.listIterator();
                            String checkString = "";

                            while (itb.hasNext()) {

                                checkString = itb.next();

                                if(checkString.isEmpty())
                                    continue;

                                // As in the whitelist, this length test keeps
                                // endsAtSegmentBoundary in range and leaves equal-length entries
                                // to the contains check above.
                                if(checkString.length() < ip.length()) {
                                    if(ip.indexOf(checkString) == 0 && endsAtSegmentBoundary(ip, checkString)) {
                                        return true;
                                    }
                                }
                            }
                        }
                        return false;
                    }

                    return false;
                }
                else
                    return false;
        }
        catch(Exception e) {
            e.printStackTrace();
            LogManage.PrintError("[Exception].[PrivateServerHandler].CheckBlackList() error!! Msg="+e.getMessage());
            return false;
        }
    }


    /**
     * Builds the heartbeat reply: a HeartBeatTask carrying the server's current time in
     * milliseconds, serialized to bytes. Returns null if building fails.
     */
    private byte[] buildHeatBeat() {
        try {

            HeartBeatTaskProtos.HeartBeatTask.Builder sendPacket = HeartBeatTaskProtos.HeartBeatTask.newBuilder();
            if(sendPacket == null) {
                return null;
            }

            sendPacket.setSysTime(System.currentTimeMillis());

            byte[] data = sendPacket.build().toByteArray();
            sendPacket.clear();

            LogManage.PrintError("[PrivateServerHandler].buildHeatBeat() ByteArray Length:" + data.length);
            return data;
        }
        catch (Exception e) {
            e.printStackTrace();
            LogManage.PrintError("buildHeatBeat() error!! Msg="+e.getMessage());
            return null;
        }
    }

    /**
     * Gives the channel ID used in logs: the hash of ctx.toString(), or -1 for a null context or a
     * failure. Each call also logs at info level, so every log line that includes an ID produces
     * an extra line. channelActive computes the same hash directly, without that extra line.
     */
    public static int getHashCode(ChannelHandlerContext ctx) {

        try {
            if (ctx == null)
                return -1;
            else {
                LogManage.PrintInfo("[getHashCode] getHashCode HashCode:" + ctx.toString().hashCode() + " ...Success!!!");
                return ctx.toString().hashCode();
            }
        }
        catch(Exception ex) {
            LogManage.PrintError("getHashCode failed:" +ex.getMessage());
            return -1;
        }
    }

}
