/*
 * Sends two custom XMPP IQ GET requests, a security-data query and a heartbeat, each on its own
 * background thread over the connection from XmppConnecManager. Before sending, each call
 * registers an IqResponseParser for the matching query namespace. The server's reply is therefore
 * handled by that provider, which reports to the TimeoutCallback held in listener. Both requests
 * write the shared listener and isHeartbeat fields, and the parser reads them only when a reply
 * arrives, so the most recent call decides which callback receives it.
 */
package com.galberex.hp.b.iq;

import com.galberex.hp.connection.XmppConnecManager;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.util.Logger;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 类描述 IQ包工具
 */
public class IqSender {
	
	/**
	 * Set by whichever request ran last and read by IqResponseParser when a reply is parsed; the
	 * parser calls it without a null check, so a request must have set it first.
	 */
	private TimeoutCallback listener;	//回调接口
	
	/**
	 * Chooses the parser's branch: true sends the reply to onMessage as a heartbeat result, and
	 * false sends it to onDataReceived as security data.
	 */
	private boolean isHeartbeat = false;  //是否是心跳包发送成功
	
	//	加载设备机密信息
	public void requestSecurity(TimeoutCallback listener){
		this.listener = listener;
		new Thread(){
			@Override
			public void run() {
				try{
					isHeartbeat = false;
			        // Registering before the packet is sent means the reply's query element in
			        // this namespace is handed to IqResponseParser, which is where the listener
			        // gets notified.
			        ProviderManager.getInstance().addIQProvider("query", "jabber:iq:security", new IqResponseParser());
			        
			        Connection connection = XmppConnecManager.getInstance().getConnection();
			        
					PacketCollector ch = connection.createPacketCollector(new PacketFilter() {
				            public boolean accept(Packet p) {
				                return false;
				            }
				        });
					
					SecurityIQ iq = new SecurityIQ();
					iq.setType(IQ.Type.GET);
					// A null node leaves the node attribute out of the query element.
					iq.setNode(null);
					
					connection.sendPacket(iq);
					
					
					// Wait up to 500 seconds for a result.
			        Packet finalResult = ch.nextResult(500000L);
			        // Cancelling removes the collector from the connection so it stops queuing
			        // packets once the wait is over.
			        ch.cancel();

			        if (finalResult == null) {
			        	Logger.logDebug("SendIQUtil", "final packet xml = null");
			        }else {
			        	Logger.logDebug("SendIQUtil", "final packet xml = " + finalResult.toXML());
			        }
				}catch(Exception e){
					// Any failure while registering, sending or waiting is only logged; this path
					// makes no listener callback.
					Logger.logThrowable("SendIQUtil", e);
				}
			}
		}.start();
		
	}//end request
	
	// 心跳包
	public void sendHeartbeat(TimeoutCallback listener){
		this.listener = listener;
		new Thread(){
			@Override
			public void run() {
				try{
					// Set before the provider is registered, so a reply parsed after this call is
					// treated as a heartbeat response.
					isHeartbeat = true;
			        ProviderManager.getInstance().addIQProvider("query", "jabber:iq:heartbeat", new IqResponseParser());
			        
			        Connection connection = XmppConnecManager.getInstance().getConnection();
			        
					PacketCollector ch = connection.createPacketCollector(new PacketFilter() {
				            public boolean accept(Packet p) {
				                return false;
				            }
				        });
					
					HeartbeatIQ iq = new HeartbeatIQ();
					iq.setType(IQ.Type.GET);
					iq.setNode(null);
					
					connection.sendPacket(iq);
					
					
					// Wait up to 500 seconds for a result.
			        Packet finalResult = ch.nextResult(500000L);
			        ch.cancel();

			        if (finalResult == null) {
			        	Logger.logDebug("SendIQUtil", "final packet xml = null");
			        }else {
			        	Logger.logDebug("SendIQUtil", "final packet xml = " + finalResult.toXML());
			        }
				}catch(Exception e){
					Logger.logThrowable("SendIQUtil", e);
				}
			}
		}.start();
		
		
	}//end heartbeat
	
	
    /**
     * Outgoing security request whose child element is a query in the jabber:iq:security
     * namespace; the parser also returns a bare instance of it.
     */
    class SecurityIQ extends IQ {

        private String node;
        private final List<DiscoverItems.Item> items = new CopyOnWriteArrayList<DiscoverItems.Item>();

        public SecurityIQ() {
        }

        public String getNode() {
            return node;
        }

        public void setNode(String node) {
            this.node = node;
        }


        @Override
        public String getChildElementXML() {
            StringBuilder buf = new StringBuilder();
            buf.append("<query xmlns=\"jabber:iq:security\"");
            if (getNode() != null) {
                buf.append(" node=\"");
                buf.append(getNode());
                buf.append("\"");
            }
            buf.append(">");
            synchronized (items) {
                for (DiscoverItems.Item item : items) {
                    buf.append(item.toXML());
                }
            }
            buf.append("</query>");
            return buf.toString();
        }
    }
    
    
	//	解析，得到IQ包
    class IqResponseParser implements IQProvider {

      /**
       * Reads child elements until it meets a status element or the closing query tag, keeping the
       * text of key, secret, masterAccount and token; any of these not seen stays null. Parsing
       * stops at status, so elements after it are never read. For example, a reply containing key
       * and then status yields key and status, with secret, masterAccount and token null. The
       * values go to the listener according to isHeartbeat, and an empty SecurityIQ is returned,
       * so none of them travel in the returned packet.
       */
      public IQ parseIQ(XmlPullParser parser) throws IOException, XmlPullParserException {
      	
      	SecurityIQ info = new SecurityIQ();
      	
      	String status = null;
      	String key = null;
    	String secret = null;
    	String masterAccount = null;
    	String token = null;
      	
      	while (true) {
      		 int eventType = parser.next();
         
      		 if (eventType == XmlPullParser.START_TAG) {
      			if ("key".equals(parser.getName())) {
      				key = parser.nextText();
      			}else if ("secret".equals(parser.getName())) {
      				secret = parser.nextText();
      			}else if ("masterAccount".equals(parser.getName())) {
      				masterAccount = parser.nextText();
      			}else if ("token".equals(parser.getName())) {
      				token = parser.nextText();
      			}else if ("status".equals(parser.getName())) {
      				status = parser.nextText();
      				break;  // 读到状态即结束解析
      			}
      		 } else if (eventType == XmlPullParser.END_TAG) {
      			 if ("query".equals(parser.getName())){
      				break;
      	     	}
      	 	}
      	}
      	
      	if (isHeartbeat) {
      		AppConfig.getInstance().speakerOn = false;	//关闭报警
      		listener.cancelTimeout();  //清除心跳包响应超时检测，因为已经有结果了
      		listener.onMessage(status);  //报告结果    	
      		Logger.logError("SendIQUtil", "accepted heartbeat response.");
      	}else {
      		// 返回解析信息
        	listener.onDataReceived(key, secret, masterAccount, token);	//已经设置完毕了（告诉服务器了）,更新数据
      	}
          
      	return info;
      }
    }//end class
    
    
    //----------------------------心跳包------------------------------------------------
    class HeartbeatIQ extends IQ {

        private String node;
        private final List<DiscoverItems.Item> items = new CopyOnWriteArrayList<DiscoverItems.Item>();

        public HeartbeatIQ() {
        }

        public String getNode() {
            return node;
        }

        public void setNode(String node) {
            this.node = node;
        }


        @Override
        public String getChildElementXML() {
            StringBuilder buf = new StringBuilder();
            buf.append("<query xmlns=\"jabber:iq:heartbeat\"");
            if (getNode() != null) {
                buf.append(" node=\"");
                buf.append(getNode());
                buf.append("\"");
            }
            buf.append(">");
            synchronized (items) {
                for (DiscoverItems.Item item : items) {
                    buf.append(item.toXML());
                }
            }
            buf.append("</query>");
            return buf.toString();
        }
    }
    
}
