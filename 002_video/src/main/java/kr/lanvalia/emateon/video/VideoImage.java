/*
 * Lazily created singleton that loads images from class-loader resources into a static list, hands
 * them out by index and disposes all of them on close.
 */
package kr.lanvalia.emateon.video;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * <pre>
 * <b>&gt;&gt; 클래스정보</b>
 *   - Application명 : 통화기능 Package
 *   - 클래스명 : VideoImage
 *   - 개요 :  video 
 * </pre>
 */ 
public class VideoImage {
    public static VideoImage INSTANCE = null;
    private static List images  = new ArrayList();
    
    private VideoImage(){
        // Index 0 and index 1 each hold a separate Image from the same resource, because every
        // getImage(String) call creates a new Image.
        images.add(getImage("images/VideoOn.png"));   //VideoOn.PNG
        images.add(getImage("images/VideoOn.png"));   //VideoOn.PNG
    }
    
    public static VideoImage getInstance(){
        if (INSTANCE == null){
            return INSTANCE = new VideoImage();
        }else return INSTANCE;
    }
    
    public Image getImage(int index){
        return (Image)images.get(index);
    }
    
    public Image getImage(String path){
        URL url = this.getClass().getClassLoader().getResource(path);
        return ImageDescriptor.createFromURL(url).createImage();
    }
    
    public void close(){
        if (images!=null){
            for (int i=0; i<images.size(); i++){
                ((Image)images.get(i)).dispose();
            }
        }
        // The list is cleared and then dropped, so close has to be the last call made on this
        // object.
        images.clear();
        images = null;
        
    }
}
