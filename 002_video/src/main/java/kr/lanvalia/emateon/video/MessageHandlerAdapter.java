package kr.lanvalia.emateon.video;

import com.ibm.collaboration.realtime.messages.MessageHandler;

/**
 * <pre>
 * <b>&gt;&gt; 클래스정보</b>
 *   - Application명 : 통화기능 Package
 *   - 클래스명 : MessageHandlerAdapter
 *   - 개요 :  video 
 * </pre>
 */ 
public class MessageHandlerAdapter extends com.ibm.collaboration.realtime.messages.MessageHandlerAdapter{

    /**
     * @param messageHandler
     */
    public MessageHandlerAdapter(MessageHandler messageHandler) {
        super(messageHandler);
    }

    public MessageHandlerAdapter() {
        super(new VedioMessageHandler());
    }

}
