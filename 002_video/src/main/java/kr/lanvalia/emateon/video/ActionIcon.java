/*
 * Buddy-list action that is always enabled and, when run, builds a VideoView from its own action
 * id, so that id decides which path VideoView takes.
 */
package kr.lanvalia.emateon.video;

import com.ibm.collaboration.realtime.imhub.actions.BuddyListAction;

import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * <pre>
 * <b>&gt;&gt; 클래스정보</b>
 *   - Application명 : 통화기능 Package
 *   - 클래스명 : ActionIcon
 *   - 개요 :  video 
 * </pre>
 */ 
public class ActionIcon extends BuddyListAction {


    public ActionIcon(){
        super(null);
    }
   
    public void selectionChanged(SelectionChangedEvent event) {
        super.selectionChanged(event);
    }
    
    
    public void run(){
        new VideoView(getId());
    }

    public boolean isEnabled() {
        return true;
    }
    
}
