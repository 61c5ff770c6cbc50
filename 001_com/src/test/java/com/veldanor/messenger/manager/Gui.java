/*
 * Lets a JUnit thread drive Swing: edt runs reads and changes on the event dispatch thread and
 * waits for them, while later and click only queue work, so a modal dialog they open does not
 * block the test. waitFor evaluates its condition on the event thread every 50 ms and fails after
 * LIMIT (10 s). dialog and answer build on waitFor to locate windows by title, and find searches a
 * component tree depth first.
 */
package com.veldanor.messenger.manager;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.Enumeration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/** Drives Swing from a test thread: finds components, clicks without blocking, waits with a limit. */
class Gui
{
	static final long LIMIT = 10000;

	static void waitFor(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + LIMIT;
		while (true)
		{
			// A one-element array carries the result out of the lambda, because captured locals
			// must be effectively final.
			final boolean[] ok = new boolean[1];
			edt(() -> ok[0] = condition.getAsBoolean());
			if (ok[0]) return;
			// The deadline is checked after the condition, so a condition that is true at the
			// deadline still passes.
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	static void edt(Runnable r)
	{
		try
		{
			// Runs directly when already on the event thread, because invokeAndWait throws an
			// Error when called from it.
			if (SwingUtilities.isEventDispatchThread()) r.run();
			else SwingUtilities.invokeAndWait(r);
		}
		catch (Exception e)
		{
			// invokeAndWait wraps a failure in InvocationTargetException, so an assertion failing
			// inside the runnable reaches the test wrapped in this RuntimeException.
			throw new RuntimeException(e);
		}
	}

	/** Runs later on the event thread, so a modal dialog it opens does not block the test. */
	static void later(Runnable r)
	{
		SwingUtilities.invokeLater(r);
	}

	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> p)
	{
		// Depth first, in getComponents order: the first match wins, and null means none.
		for (Component c : root.getComponents())
		{
			if (type.isInstance(c) && p.test(type.cast(c))) return type.cast(c);
			if (c instanceof Container)
			{
				T found = find((Container) c, type, p);
				if (found != null) return found;
			}
		}
		return null;
	}

	static AbstractButton button(Container root, String text)
	{
		// Prefers a showing button, since hidden panels reuse texts such as "search"; falls back
		// to any button with that text.
		AbstractButton b = find(root, AbstractButton.class, x -> text.equals(x.getText()) && x.isShowing());
		if (b == null) b = find(root, AbstractButton.class, x -> text.equals(x.getText()));
		if (b == null) fail("no button " + text);
		return b;
	}

	static void click(Container root, String text)
	{
		AbstractButton b = button(root, text);
		later(b::doClick);
	}

	/** The showing dialog with this title, waited for. */
	static JDialog dialog(String title)
	{
		final JDialog[] found = new JDialog[1];
		waitFor("dialog " + title, () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) found[0] = (JDialog) w;
			return found[0] != null;
		});
		return found[0];
	}

	/** Text of a JOptionPane dialog, then closes it with the given button. */
	static String answer(String title, String buttonText)
	{
		JDialog d = dialog(title);
		// The message is read before the click, while the pane still exists.
		JOptionPane pane = find(d, JOptionPane.class, x -> true);
		String message = String.valueOf(pane.getMessage());
		click(d, buttonText);
		waitFor("closing " + title, () -> !d.isShowing());
		return message;
	}

	static void closeAll()
	{
		edt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing()) w.dispose();
		});
	}

	/** Selects the tree leaf holding this panel, which shows it on the right. */
	static void show(Object panel)
	{
		edt(() -> {
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) SoftPhoneManagerFrame.jTree_server.getModel().getRoot();
			for (Enumeration e = root.depthFirstEnumeration(); e.hasMoreElements();)
			{
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
				// Matches by identity: the node's user object must be this exact panel instance.
				if (node.getUserObject() == panel) SoftPhoneManagerFrame.jTree_server.setSelectionPath(new TreePath(node.getPath()));
			}
		});
	}
}
