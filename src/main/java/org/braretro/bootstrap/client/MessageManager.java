/*
 * Tracks outgoing messages by id in static concurrent maps shared by every caller. A sender stores
 * a pending message with putUnReceive, may register a callback with putOperation, then calls
 * startWork, which checks the message again after FAILEDTIME seconds. If an acknowledgement
 * arrives first, removeUnReceive fires doInSuccess and drops the entries. Otherwise the delayed
 * WorkThread copies the message into sendFailMap and fires doInFailed, and the message can later
 * be listed, resent or taken out. On connect, init rewraps queued offline messages as JSON bodies
 * and flushes them.
 */
package org.braretro.bootstrap.client;

import com.alibaba.fastjson.JSON;

import io.netty.channel.Channel;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.braretro.bootstrap.property.Message;
import org.braretro.bootstrap.property.im.Body;
import org.braretro.bootstrap.property.im.MessageEntity;
import org.braretro.util.AssertUtil;

/**
 * 消息管理器，包括对离线消息的确认、等待消息的对接
 */
public class MessageManager implements FailedMessageHandler {
    /***单实例**/
    public static MessageManager messageManager=null;

    /**消息如果未成功接收,该消息放入到等待消息Map,如果成功接收则移除**/
    public static ConcurrentMap<String, Message> unReceiveMap=new ConcurrentHashMap<String, Message>();
    /**发送失败消息集合**/
    public static ConcurrentMap<String, Message> sendFailMap=new ConcurrentHashMap<String, Message>();
    /**消息发送成功失败的不同操作**/
    public static ConcurrentMap<String,ResultOperation> operationMap=new ConcurrentHashMap<String, ResultOperation>();
    /**文件幂等操作，断点续传时，必须得再利用原来的文件来断点续传**/
    public static ConcurrentMap<String,File> unReceiveFileMap=new ConcurrentHashMap<String,File>();
    /**离线发送消息操作**/
    public static ConcurrentMap<String,Message> offLineMsgMap=new ConcurrentHashMap<String,Message>();
    /**等待响应的超时时间（秒）**/
    public static final long FAILEDTIME=30;
    private static final InternalLogger logger= InternalLoggerFactory.getInstance(MessageManager.class);

    /**
     * Creates the instance lazily. The method is synchronized so that concurrent first calls get
     * one object, but all the maps are static, so their state is shared either way.
     */
    public static synchronized MessageManager getInstance(){
        if(messageManager==null){
            messageManager=new MessageManager();
        }
        return messageManager;
    }

    /**
     * The first file stored for an id is kept and later ones are ignored, so a resumed transfer
     * reuses the original file. ConcurrentHashMap rejects null, so a null id or file throws
     * NullPointerException.
     */
    public static void putFile(String msgId, File file){
        if(!unReceiveFileMap.containsKey(msgId)){
            unReceiveFileMap.put(msgId,file);
        }
    }
    /**
     * 获取文件
     * @param msgId
     * @return
     */
    public static File getFile(String msgId){
        // Returns null when no file is stored for the id.
        if(unReceiveFileMap.containsKey(msgId)){
            return unReceiveFileMap.get(msgId);
        }
        return null;
    }
    public static File remove(String msgId) {
        if(unReceiveFileMap.containsKey(msgId)){
            return unReceiveFileMap.remove(msgId);
        }
        return null;
    }

    /**
     * 移除阻塞消息
     */
    public void removeUnReceive(String msgId) {
        // Acts only while the message is still pending. The callback runs before it is removed, so
        // one registration gets doInSuccess at most once.
        if(unReceiveMap.containsKey(msgId)){
            if(operationMap.containsKey(msgId)){
                operationMap.get(msgId).doInSuccess(msgId);
                operationMap.remove(msgId);
            }
            unReceiveMap.remove(msgId);
        }
    }

    /**
     * 启动工作线程
     */
    public void startWork(String msgId) {
        if(AssertUtil.isEmpty(msgId)){
            logger.error("消息的ID为空");
        }
        // Each call builds its own one-thread scheduler, so every message gets an independent
        // check 30 seconds later.
        ScheduledExecutorService executorService=Executors.newScheduledThreadPool(1);
        executorService.schedule(new WorkThread(msgId),FAILEDTIME, TimeUnit.SECONDS);
        // 已安排的延时任务仍会执行，执行完后线程退出
        executorService.shutdown();
    }

    /**
     * 阻塞发送的对象
     * @param key
     * @param message
     */
    public void putUnReceive(String key, Message message){
        // Keeps the first message stored under a key and ignores duplicates.
        if(!unReceiveMap.containsKey(key)){
            unReceiveMap.put(key,message);
        }
    }

    /**
     * 登记消息成功或失败后的操作
     * @param key
     * @param operation
     */
    public void putOperation(String key,ResultOperation operation){
        // Keeps the first callback for a key, so re-registering cannot replace it.
        if(!operationMap.containsKey(key)){
            operationMap.put(key,operation);
        }
    }

    /**
     * 映射请求ID,UUID
     * @return
     */
    public String createMsgId(){
        return AssertUtil.get32UUID();
    }


    /**
     * 失败消息大小
     * @return 当前正在处理失败的消息
     */
    public  int getFailedMsgSize() {
       return sendFailMap.size();
    }

    /**
     * 代表成功了,移除该对象
     * @param key
     */
    public void removeFailed(String key){
        if(sendFailMap.containsKey(key)){
            sendFailMap.remove(key);
        }
    }

    /**
     * 失败消息的恢复
     * @param key
     * @param message
     */
    public void addFailed(String key,Message message){
        // Overwrites any earlier entry with the same key, unlike the put methods above.
        sendFailMap.put(key,message);
    }

    /**
     * 当断网的恢复重新连接后，需要对失败的消息重新进行恢复
     * @return
     */
    public List<Message> listFailedMessage() {
        // Copies the values into a new list, so later changes to sendFailMap do not show in it.
        // The ConcurrentHashMap iterator never throws while other threads modify the map.
        List<Message> list=new ArrayList<Message>();
        Set<Map.Entry<String, Message>> entrySet = sendFailMap.entrySet();
        Iterator<Map.Entry<String, Message>> iterator = entrySet.iterator();
        while (iterator.hasNext()) {
            list.add(iterator.next().getValue());
        }
        //之后再重新处理该消息
        return list;
    }
    public void reSend(Channel channel,String msgId) {
        // Only reads the message, so it stays in sendFailMap until removeFailed or
        // getFailedMessage drops it.
        Message message = sendFailMap.get(msgId);
        if(message!=null){
            channel.writeAndFlush(message);
        }
    }

    /**
     * 初始化该消息，当第一次连接或重连后，把发送不成功的消息再发送然后删除
     * @param channel
     */
    public void init(Channel channel) {
        if(offLineMsgMap!=null&&offLineMsgMap.size()>0){
            Set<Map.Entry<String, Message>> entrySet = offLineMsgMap.entrySet();
            Iterator<Map.Entry<String, Message>> iterator = entrySet.iterator();
            while (iterator.hasNext()){
                Message msg = iterator.next().getValue();
                // The body must be a MessageEntity, or the cast throws ClassCastException.
                MessageEntity entity = (MessageEntity) msg.getBody();
                String msgId = entity.getMsgId();
                Body body=new Body();
                body.setData(JSON.toJSONString(entity));
                body.setFlag(entity.getFlag());
                // When the channel is null or closed, the message stays queued for a later init
                // call.
                if(channel!=null){
                    if(channel.isOpen()){
                        msg.setBody(body);
                        channel.writeAndFlush(msg);
                        // Removes by the entity's own id, so the entry goes only if its map key
                        // equals that id. Removing while iterating is allowed by
                        // ConcurrentHashMap. writeAndFlush is asynchronous, so doInSuccess fires
                        // without waiting for the write to finish.
                        offLineMsgMap.remove(msgId);
                        if(operationMap.containsKey(msgId)){
                            operationMap.get(msgId).doInSuccess(msgId);
                            operationMap.remove(msgId);
                        }
                    }
                }
            }
        }
    }

    /**
     * 当失败后再次收到响应，需要从失败的Map把消息删除
     * @param messageId
     * @return
     */
    public Message getFailedMessage(String messageId) {
        // The message is removed as it is returned, so a second call with the same id gives null.
        if(sendFailMap.containsKey(messageId)){
            return sendFailMap.remove(messageId);
        }
        return null;
    }


    /**
     * 工作线程检测某一消息是否在指定时间未收到
     */
    class WorkThread implements Runnable {
        String msgId;
        public WorkThread(String msgId){
            this.msgId=msgId;
        }

        @Override
        public void run() {
            // Both values are read when the check fires, not when it was scheduled.
            Message message = unReceiveMap.get(msgId);
            ResultOperation operation = operationMap.get(msgId);
            if(!AssertUtil.isEmpty(message)){
                 // On the first timeout, the message is copied into sendFailMap and the callback
                 // fires once and is dropped. For example, if id "a" is still pending after 30 s,
                 // doInFailed("a") runs and "a" also remains in unReceiveMap.
                 if(!sendFailMap.containsKey(msgId)){
                    addFailed(msgId,message);
                    if(operationMap.containsKey(msgId)&&operation!=null){
                        operation.doInFailed(msgId);
                        operationMap.remove(msgId);
                    }
                }else{
                    // If the message was already marked failed, any callback still registered is
                    // told of the failure again.
                    if(!AssertUtil.isEmpty(operation))
                        operation.doInFailed(msgId);
                }
            }
        }
    }

}
