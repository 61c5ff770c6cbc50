/*
 * Action delegate base that keeps the latest workbench selection and turns it into live names for
 * subclasses. selectionChanged must run before getSelectedLivenames returns anything, and run and
 * setActivePart do nothing.
 */
package kr.lanvalia.emateon.video;

import com.ibm.rcp.realtime.livenames.LiveName;
import com.ibm.rcp.realtime.livenames.LiveNameSelection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * <pre>
 * <b>&gt;&gt; 클래스정보</b>
 *   - Application명 : 통화기능 Package
 *   - 클래스명 : AbstractObjectActionDelegate
 *   - 개요 :  video 
 * </pre>
 */ 
public class AbstractObjectActionDelegate implements IObjectActionDelegate{

    /**
     * Holds the latest structured selection. It is null before the first selectionChanged and
     * after a selection of any other kind.
     */
    IStructuredSelection ss;
    

    public void setActivePart(IAction action, IWorkbenchPart targetPart) {

    }
    
    public void run(IAction action){
      
    }
    
    /**
     * @param action
     * @param selection
     */
    public void selectionChanged(IAction action, ISelection selection) {
        if (selection instanceof IStructuredSelection){
            ss = (IStructuredSelection)selection;
        }else ss = null;
    }

    protected LiveName[] getSelectedLivenames(){
        // With no stored selection the method returns an empty array rather than null.
        if (ss==null) return new LiveName[0];
        
        List items = ss.toList();
        List livenames = new ArrayList();
        
        for (Iterator it = items.iterator(); it.hasNext();) {
            Object item = it.next();
            // Items that are not live-name selections are skipped, so a selection of three items
            // with two live names gives an array of two, in selection order.
            if (item instanceof LiveNameSelection){
                LiveNameSelection livenameSelection = (LiveNameSelection)item;
                LiveName livename = livenameSelection.getLiveName();
                livenames.add(livename);
            }
        }
        
        return (LiveName[])livenames.toArray(new LiveName[livenames.size()]);
    }

}
