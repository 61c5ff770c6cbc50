/*
 * Context-menu action that opens a VideoView, under the chat identifier, for the selected live
 * names. run gets the selected live names, takes each one's name, looks each name up in the
 * Broker's directory map, and passes the found OrgBuddies entries to the view. selectionChanged
 * turns the action on only while something is selected.
 */
package kr.lanvalia.emateon.video;

import com.ibm.rcp.realtime.livenames.LiveName;

import java.util.Map;

import kr.lanvalia.emateon.dispatcher.Broker;
import kr.lanvalia.emateon.dispatcher.OrgBuddies;
import kr.lanvalia.emateon.org.search.ISearchHandler;
import kr.lanvalia.emateon.org.search.PeopleAbbrNameSearchHanlder;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;

public class ContextMenuChat extends AbstractObjectActionDelegate {

	@Override
	public void run(IAction action) {
		LiveName[] livenames = getSelectedLivenames();
		String[] result = getSelectedUsersString(livenames);
		new VideoView("kr.lanvalia.emateon.video.contextmenuchat", seachPeople(result));
	}
	
	private OrgBuddies[] seachPeople(String[] result) {
		int cnt = 0;
		OrgBuddies[] orgs = new OrgBuddies[result.length];
		ISearchHandler search = new PeopleAbbrNameSearchHanlder();
		Map data = Broker.getInstance().getOrgBuddies();
		for (int i=0; i<result.length; i++) {
			Object[] obj = search.doSearch(data, result[i]);
			if (obj.length > 0) {
				// Only the first hit for each name is kept; a first hit of null still advances cnt
				// and leaves that slot null.
				if (obj[0] != null)
					orgs[cnt] = (OrgBuddies) obj[0];
				cnt++;
			}
		}
		return orgs;
	}
	
	/**
	 * Names keep the order in which getSelectedLivenames returned them.
	 */
	private String[] getSelectedUsersString(LiveName[] livenames) {
		String[] result = new String[livenames.length];
		for (int i=0; i<livenames.length; i++) {
			LiveName livename = livenames[i];
			result[i] = livename.getName();
		}
		return result;
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		super.selectionChanged(action, selection);
		action.setEnabled(! selection.isEmpty());
	}
}
