/*
 * Starts a video call in one of two ways, chosen by the id given to the first constructor. With
 * the call id it queries the Windows registry through the reg command for an install path. It then
 * launches that program with the login ID and password as arguments. Any other id opens a browser
 * on a login URL that redirects to a password form. The second constructor sends one announcement
 * to each contact, all sharing a time-based room key; the listener methods only log the login
 * event.
 */
package kr.lanvalia.emateon.video;

import com.ibm.collaboration.realtime.im.community.CommunityLifecycleEvent;
import com.ibm.collaboration.realtime.im.community.CommunityListener;
import com.ibm.collaboration.realtime.im.community.CommunityLoginEvent;
import com.ibm.collaboration.realtime.im.community.CommunityServiceEvent;
import com.ibm.collaboration.realtime.im.community.CommunityStatusEvent;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.notifications.AnnouncementService;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.servicehub.ServiceHub;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import kr.lanvalia.emateon.configure.conf.EmateOnConstant;
import kr.lanvalia.emateon.dispatcher.OrgBuddies;
import kr.lanvalia.emateon.util.Util;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

/**
 * <pre>
 * <b>&gt;&gt; 클래스정보</b>
 *   - Application명 : 통화기능 Package
 *   - 클래스명 : VideoView
 *   - 개요 :  video 
 * </pre>
 */ 
public class VideoView extends AbstractObjectActionDelegate implements SelectionListener, CommunityListener{
        public static VideoView INSTANCE = null;
        
        public VideoView(String id) {
            // Only this exact id takes the registry and launch path; any other non-null id falls
            // through to the browser login below.
            if (id.equals("kr.lanvalia.emateon.video.call")) {
                BufferedInputStream in = null;
                try{       		
    	        		// Look up the UCGatePlus install path in the registry
					String rKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\UCGatePlus.exe";
					String rName = "APP_PATH";
					String strCmd = "reg query \""+ rKey + "\" /v " + rName;
					String regData = null;
					  
					// reg query writes the matching value line to its standard output, for example
					// "APP_PATH    REG_SZ    C:\Apps\Tool", and that output is read below.
					Process process = Runtime.getRuntime().exec(strCmd);
					in = new BufferedInputStream(process.getInputStream());
					
			        try {
			            Thread.sleep(200);
			        } catch (InterruptedException ie) {
			    				ie.printStackTrace();
			        }
			  
			      	// all of reg's output, up to its end, however long the query takes
			      	byte buff[] = in.readAllBytes();
					  // The bytes are decoded with the platform default charset.
					  regData = new String(buff);
					  
					  //Parse and verify the registry entry
					  int index = regData.indexOf("REG_SZ");
					  
					  // If the output has no REG_SZ marker, nothing is launched and the user only
					  // sees an information dialog.
					  if ( index < 0 ) {
						  System.out.println("UCGatePlus가 설치되어 있지 않음");
			         MessageDialog.openInformation(null ,"회상호출오류",
			         "UCGatePlus가 설치가 되어 있지 않습니다.\nUCGatePlus를 설치하신 후에 다시 시도해 주십시오!!");	
				  } else {
					      
					    	String sabun = CommunityUtil.getDefaultCommunity().getUserId();
					      String[] sabun2 = sabun.split("/");
					      String[] sabun3 = sabun2[0].split("=");
					      
					      // Everything after the marker, trimmed, is taken as the path, so
					      // "APP_PATH    REG_SZ    C:\Apps\Tool\r\n" gives "C:\Apps\Tool".
					      regData = regData.substring(index+"REG_SZ".length()).trim();

					      //Run UCGatePlus through a runtime call
					      if (System.getProperty("os.name").equals("Windows XP")) {
					    	  	System.out.println("Runtime Call....");
					    	  	String param =  " /messenger /s:on /user:" + Util.getLoginID() + ":\"" + Util.getLoginID() 
							      		+ "\" /p:" + Util.getPWD() + " /msgrtitle:EXAMPLE /GUI:TRUE";
					            // The path comes straight after the rundll32 text, and param
					            // begins with a space, so the switches follow the path.
					            Process child = Runtime.getRuntime().exec("rundll32 SHELL32.DLL,ShellExec_RunDLL " 
									+ regData + param);
					            
					            try {
					            	// This waits until the launched process closes its output; a
					            	// failure is only printed.
					            	writeProcessOutput(child);
					            } catch (Exception e) {
					            	e.printStackTrace();
					            }
					      } else {
					            ShellExec shell = new ShellExec();
					            String prog = regData;
					            // Unlike the rundll32 branch, param has no leading space because
					            // the program and its arguments go to execute separately.
					            String param =  "/messenger /s:on /user:" + Util.getLoginID() + ":\"" + Util.getLoginID() 
							      		+ "\" /p:" + Util.getPWD() + " /msgrtitle:EXAMPLE /GUI:TRUE";
					    				shell.execute(prog, param);
					      }
				}
    	     
                }catch(IOException e){
                    // Any IOException from exec or from reading the output shows this dialog.
                    MessageDialog.openInformation(null,"화상호출 오류",
                    "운영체제 보안에 의해 프로그램 실행이 거부 되었습니다. \n사용자 계정 컨트를(UAC)를 확인 하십시오.");
                   e.printStackTrace();
                }finally{
                    try {
                        if (in != null) in.close();
                    } catch (IOException e) { 	}
                }   
               
            } else {
    	        	// The URL carries the configured protocol, a fixed host and port, and the
    	        	// login ID and password as query parameters. The redirect part is appended so
    	        	// that the login ends on the password form.
    	        	String cmdURL = EmateOnConstant.getInstance().getLOGIIN_PROTOCOL() + "://" + "msg.example" + ":8081" +
    	        	"/names.nsf?Login&username="+ Util.getLoginID() + "&password=" + Util.getPWD();
    	
    	        	String RedURL = "&RedirectTo=/common/sysorg.nsf/Chgpassword?OpenForm";
    	        	
    	        	cmdURL = cmdURL+RedURL;
    	        	
    	        	Util.OpenBrowser(cmdURL);
            }
        }
        
        /**
         * Null entries are dropped first, so {a, null, b} invites only a and b. The room key is
         * the current time in milliseconds as a decimal string, shared by every invitation of this
         * call.
         */
        public VideoView(String id, OrgBuddies[] orgs) {
            videoAlarm(java.util.Arrays.stream(orgs).filter(java.util.Objects::nonNull).toArray(OrgBuddies[]::new),
                    String.valueOf(System.currentTimeMillis()));
        }
        
        /**
         * Echoes each line of the child's standard output to System.out until readLine returns
         * null at end of stream. It blocks for as long as the child keeps its output open.
         */
        static void writeProcessOutput(Process process) throws Exception{
    		BufferedReader reader = new BufferedReader(new InputStreamReader(
    				new BufferedInputStream(
    					process.getInputStream()
    				)
    			));
    		
    		while (true) {
    			String line = reader.readLine();
    			if (line == null) {
    				break;
    			}
    		System.out.println(line);
    		}
    	}
        
        
        
        /**
         * Returns the static field as it is, without creating an instance.
         */
        public static VideoView getInstance(){
            return INSTANCE;
        }

    private void videoAlarm(OrgBuddies[] orgs, String room_key) {
        try{
            String sabun = CommunityUtil.getDefaultCommunity().getUserId();
            String[] sabun2 = sabun.split("/");
            // The user id is split on "/" and its first part on "=", so "CN=abc/O=xyz" gives
            // sabun3[1] = "abc", the sender in each message.
            String[] sabun3 = sabun2[0].split("=");         
            Person[] person = new Person[orgs.length];
            for (int i=0; i<orgs.length; i++) {
                person[i] = orgs[i].getPerson();
                String comid = Util.getDefaultCommunityId();
                String id = orgs[i].getFieldsValue(EmateOnConstant.PERSON_FULLNAME);
                // When the contact carries no Person, one is looked up by full name in the default
                // community.
                if(person[i] == null)
                    person[i] = Util.getPerson(id, comid, false);
                Person[] person2 = new Person[1];
                person2[0] = person[i];
                // A contact whose full name equals the user's own id is skipped, so the sender
                // never invites themselves.
                if(!sabun.equals(orgs[i].getFieldsValue(EmateOnConstant.PERSON_FULLNAME))){
                    String msg = "&from="+sabun3[1]+
                    "&to=참석자&kind=MAIL&msg=화상회의 참석요청&popupurl=http://203.0.113.10:8080/ucgate/ucgate_conference.jsp";
                                    
                    // The contact id and name are URL-encoded as UTF-8 because they go into a
                    // query-style string.
                    String opt1 = "&id="+java.net.URLEncoder.encode(orgs[i].getFieldsValue(1003),
                    "UTF-8")+"&name="+java.net.URLEncoder.encode(orgs[i].getFieldsValue(1002),
                    "UTF-8")
                    +"&room_num="+room_key;
                    String opt2_1= "&callfrom=popup&title=화상회의&icon=st_i_mail.gif";
                                
                    AnnouncementService announcementService = (AnnouncementService) ServiceHub.getService(AnnouncementService.SERVICE_TYPE);
                    // Each contact gets a separate announcement through a one-element array, all
                    // with the same room number.
                    announcementService.sendAnnouncement(msg+opt1+opt2_1, person2, false);
                    
                }
            }
        }catch(Exception e) {
            // The try wraps the whole loop, so the first failure, such as a user id without "=",
            // stops the invitations to the remaining contacts and is only printed.
            e.printStackTrace();
        }
    }

    public void widgetSelected(SelectionEvent e) {
        
    }

    public void widgetDefaultSelected(SelectionEvent e) {
    }

    /* (non-Javadoc)
     * @see com.ibm.collaboration.realtime.im.community.CommunityListener#handleCommunityLoginEvent(com.ibm.collaboration.realtime.im.community.CommunityLoginEvent)
     */
    public void handleCommunityLoginEvent(CommunityLoginEvent arg0) {
        // Only the login event is logged; the other community events are ignored.
        System.out.println("Login Event Call~~");
    }

    /* (non-Javadoc)
     * @see com.ibm.collaboration.realtime.im.community.CommunityListener#handleCommunityServiceEvent(com.ibm.collaboration.realtime.im.community.CommunityServiceEvent)
     */
    public void handleCommunityServiceEvent(CommunityServiceEvent arg0) {

    }

    /* (non-Javadoc)
     * @see com.ibm.collaboration.realtime.im.community.CommunityListener#handleCommunityLifecycleEvent(com.ibm.collaboration.realtime.im.community.CommunityLifecycleEvent)
     */
    public void handleCommunityLifecycleEvent(CommunityLifecycleEvent e) {
    
    }

    /* (non-Javadoc)
     * @see com.ibm.collaboration.realtime.im.community.CommunityListener#handleCommunityStatusEvent(com.ibm.collaboration.realtime.im.community.CommunityStatusEvent)
     */
    public void handleCommunityStatusEvent(CommunityStatusEvent arg0) {
    
    }
}
