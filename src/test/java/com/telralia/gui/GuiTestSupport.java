/*
 * Finds Swing components by type and predicate and runs code on the event dispatch thread. find,
 * with its button and table forms, walks the container tree depth-first. rows and select read and
 * change a table through onEdt. waitFor and window poll until a condition holds. signedIn builds
 * an auth info that already holds a token.
 */
package com.telralia.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.telralia.gui.auth.BDRC_AuthUtility;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/** Finds components in the real frames and drives them on the event thread. */
public class GuiTestSupport {

	/**
	 * Walks in child order and checks each component before its own children (pre-order); root
	 * itself is never tested. Every Swing component is a Container, so the recursion reaches all
	 * of them.
	 */
	public static <T extends Component> List<T> findAll(Container root, Class<T> type, Predicate<T> test) {
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c))) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(findAll((Container) c, type, test));
			}
		}
		return found;
	}

	/**
	 * Gives the first match in pre-order and ignores any others, so a predicate such as c -> true
	 * picks the earliest one. When there is no match at all, the test fails with the type's simple
	 * name.
	 */
	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		List<T> found = findAll(root, type, test);
		assertFalse(found.isEmpty(), "no " + type.getSimpleName() + " found");
		return found.get(0);
	}

	/**
	 * Matches the exact text of any AbstractButton, so menu items and check boxes count too.
	 */
	public static AbstractButton button(Container root, String text) {
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/**
	 * Matches the name set with setName, not the header text.
	 */
	public static JTable table(Container root, String name) {
		return find(root, JTable.class, t -> name.equals(t.getName()));
	}

	/** The names in a table's first column, as shown. */
	public static List<String> rows(JTable table) {
		// Reads column 1 when the table has more than one column, otherwise column 0. getValueAt
		// works in view order, so sorting or filtering is reflected, and String.valueOf turns a
		// null cell into "null".
		return onEdt(() -> {
			List<String> names = new ArrayList<>();
			for (int i = 0; i < table.getRowCount(); i++) {
				names.add(String.valueOf(table.getValueAt(i, table.getColumnCount() > 1 ? 1 : 0)));
			}
			return names;
		});
	}

	/** Selects the row showing the given name. */
	public static void select(JTable table, String name) {
		// A name that is not shown gives -1. setRowSelectionInterval rejects -1 with an
		// IllegalArgumentException, which onEdt rethrows wrapped in a RuntimeException.
		int row = rows(table).indexOf(name);
		onEdt(() -> {
			table.setRowSelectionInterval(row, row);
			return null;
		});
	}

	/**
	 * Runs the code with invokeAndWait and hands back its result. Any Exception the code throws is
	 * rethrown on the calling thread, wrapped in a RuntimeException. This must not be called from
	 * the event thread itself, where invokeAndWait throws an Error.
	 */
	public static <T> T onEdt(Callable<T> code) {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					result.set(code.call());
				} catch (Exception e) {
					failure.set(e);
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		if (failure.get() != null) {
			throw new RuntimeException(failure.get());
		}
		return result.get();
	}

	/** Waits up to five seconds for the condition. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls at most 100 times with a 50 ms sleep between tries, evaluating the condition on
		// the event thread each time. It returns quietly when time runs out, so callers assert the
		// condition again themselves.
		for (int i = 0; i < 100 && !onEdt(condition); i++) {
			Thread.sleep(50);
		}
	}

	/** A window of the given title that is showing, once one is. */
	public static Window window(String title) throws Exception {
		AtomicReference<Window> found = new AtomicReference<>();
		waitFor(() -> {
			// Only Dialogs that are showing count, so a frame with the same title is skipped. If
			// several dialogs match, the last one in getWindows order is kept.
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof Dialog && title.equals(((Dialog) w).getTitle())) {
					found.set(w);
				}
			}
			return found.get() != null;
		});
		assertNotNull(found.get(), "no window " + title);
		return found.get();
	}

	/** Signs in at the stand-in's portal and gives the auth info the token, as the login dialogs do. */
	public static BDRC_BrowserAuthInfo signedIn() {
		// The token comes from the utility's own portal request and is copied into the auth info,
		// so no login window is needed.
		BDRC_BrowserAuthInfo authInfo = new BDRC_BrowserAuthInfo();
		BDRC_AuthUtility util = new BDRC_AuthUtility(authInfo);
		util.submitLoginRequestToFlowJoPortal("ada@example.com", "ada-pass");
		authInfo.setJWT(util.getJWT());
		return authInfo;
	}
}
