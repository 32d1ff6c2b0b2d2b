/*
 * Concrete client that sends messages through the handler's push and hands each received message
 * to one MessageListener. Messages without files go to push on the caller's thread. Messages with
 * files are first uploaded over HTTP on a separate thread, and the returned file name becomes the
 * entity's filePath before the push. Failed uploads are kept in MessageManager together with their
 * file, so reSend can rebuild the message and try again.
 */
package org.braretro.bootstrap.client;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.httpclient.HttpException;
import org.braretro.bootstrap.property.Message;
import org.braretro.bootstrap.property.im.Body;
import org.braretro.bootstrap.property.im.MessageEntity;
import org.braretro.util.AssertUtil;
import org.braretro.util.http.HttpProtocolHandler;
import org.braretro.util.http.HttpRequest;
import org.braretro.util.http.HttpResponse;
import org.braretro.util.http.HttpResultType;

public class CustomClient extends AbstractClient {
	public String rootFilePath = null; // 文件服务地址
	public String fileServerPath = null; // 文件资源访问地址
	MessageListener listener;
	/**
	 * flag must be stored before register, because initConfig reads it to decide whether to start
	 * the release thread.
	 */
	public CustomClient(boolean flag) {
		this.flag = flag;
	}
	public CustomClient register(final String host, final int port,String key){
		initConfig(host,port,key);
		return this;
	}
	public void addListener(MessageListener listener){
		this.listener = listener;
	}
	@Override
	public void init(){
		super.init();
	}
	public String send(Message message) throws Exception{
		return send(message, null);
	}
	@Override
	public void reSend(String msgId, ResultOperation operation) throws Exception{
		Message message = MessageManager.getInstance().getFailedMessage(msgId);
		File file = MessageManager.remove(msgId);
		// push sent the entity as JSON inside a Body; send needs the entity back.
		if(message!=null && message.getBody() instanceof Body){
			message.setBody(JSON.parseObject(((Body) message.getBody()).getData(), MessageEntity.class));
		}
		if(!AssertUtil.isEmpty(message)){
			send(message,operation, file);
		}else{
			throw new NullPointerException("failed message is null");
		}
	}
	@Override
	public void remove(String msgId, ResultOperation operation) {
		super.remove(msgId,operation);
		
	}
	@Override
	public String send(Message message,ResultOperation operation,File... filePath) throws Exception  {
		MessageEntity entity = (MessageEntity) message.getBody();
		String msgId = entity.getMsgId();
		// With files, a one-thread pool runs a single FileThread and shutdown lets it finish; the
		// msgId is returned before the upload completes.
		if(!AssertUtil.isEmpty(filePath)){
			ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);
			executorService.execute(new FileThread(message,operation,filePath));
			executorService.shutdown();
		}else{
			// Without files, abstractReqHandler must already exist, which means connect must have
			// run at least once after init.
			abstractReqHandler.push(channel,message,operation);
		}
    	return msgId;
	}
	class FileThread implements Runnable{
		Message message;
		ResultOperation operation;
		File[] files;
		public FileThread(Message message,ResultOperation operation,File[] files){
			this.message = message;
			this.operation = operation;
			this.files = files;
		}
		@Override
		public void run() {
			HttpResponse response = null;
			List<String> fileList = new ArrayList<String>();
			MessageEntity entity = (MessageEntity) message.getBody();
			// Only the first file is uploaded; any further entries in files are not read.
			File file = files[0];
			String msgId = entity.getMsgId();
			HttpProtocolHandler httpProtocolHandler = HttpProtocolHandler.getInstance();
			HttpRequest request = new HttpRequest(HttpResultType.STRING);
			// This exception is thrown on the pool thread, so the caller of send never sees it.
			if(rootFilePath==null){
				throw new NullPointerException("file root path is null");
			}
			request.setUrl(rootFilePath);
			request.setCharset("utf-8");
			request.setMethod("POST");
			try {
				response = httpProtocolHandler.execute(request, new File[]{ file } );
				if(response!=null&&!AssertUtil.isEmpty(response.getStringResult())){
					try{
						// The reply is parsed as a JSON array whose first element is the stored
						// name, appended to fileServerPath. For example, "/f/" with reply
						// ["a.png"] gives "/f/a.png".
						fileList = JSON.parseObject(response.getStringResult(),ArrayList.class);
						String fileName = fileList.get(0);
						entity.setFilePath(fileServerPath+fileName);
						message.setBody(entity);
						abstractReqHandler.push(channel,message,operation);
					}catch (UnsupportedEncodingException e) {
						logger.info("JSON prase file list failed");
					}
				}else{
					keepForResend(msgId, file);
				}
			} catch (HttpException e) {
				logger.info("file upload failed");
				keepForResend(msgId, file);
			} catch (IOException e) {
				logger.info("file upload failed");
				keepForResend(msgId, file);
			}
		}
		/**
		 * With an empty reply or a failed upload, the file and message are kept under msgId, so
		 * reSend can retrieve them, and the ack timeout starts.
		 */
		private void keepForResend(String msgId, File file){
			MessageManager.putFile(msgId, file);
			MessageManager.getInstance().putUnReceive(msgId, message);
			if(operation!=null){
				MessageManager.getInstance().putOperation(msgId, operation);
			}
			MessageManager.getInstance().startWork(msgId);
		}
	}
	@Override
	public void doOperation(Message message) {
		// addListener must run before any message arrives, because listener is used without a null
		// check.
		listener.read(message);
	}


}
