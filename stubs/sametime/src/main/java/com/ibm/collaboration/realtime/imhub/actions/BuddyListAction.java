/* Stand-in for the Sametime SDK: only the members the video plug-in calls. */
package com.ibm.collaboration.realtime.imhub.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

/** Contact-list toolbar action; the host runs it with the proxy action of its plugin.xml entry. */
public class BuddyListAction extends Action implements IViewActionDelegate, ISelectionChangedListener {

	public BuddyListAction(String text) {
		super(text);
	}

	public void init(IViewPart view) {
	}

	public void run(IAction action) {
		setId(action.getId());
		run();
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void selectionChanged(SelectionChangedEvent event) {
	}
}
