/*
 * Message handler that ignores default and disconnect messages. On a connect message it builds a
 * VideoView with the call id, which starts the registry lookup and launch path rather than the
 * browser login.
 */
package kr.lanvalia.emateon.video;

import com.ibm.collaboration.realtime.messages.DefaultMessageHandler;
import com.ibm.collaboration.realtime.messages.Message;
import com.ibm.collaboration.realtime.messages.im.ImConnectedMessage;
import com.ibm.collaboration.realtime.messages.im.ImDisconnectedMessage;

/**
 * <pre>
 * <b>&gt;&gt; 클래스정보</b>
 *   - Application명 : 통화기능 Package
 *   - 클래스명 : VedioMessageHandler
 *   - 개요 :  video 
 * </pre>
 */ 
public class VedioMessageHandler extends DefaultMessageHandler {
   
    public void handleDefaultMessage(Message msg) {

    }

    public void handleMessage(ImDisconnectedMessage message) {}
    
    public void handleMessage(ImConnectedMessage msg){
        
        new VideoView("kr.lanvalia.emateon.video.call");
        
    }


}
