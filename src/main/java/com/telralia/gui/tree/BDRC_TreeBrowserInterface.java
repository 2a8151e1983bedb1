/*
 * Callbacks a tree panel uses to reach its host window: status messages, the shared API, and
 * selection changes.
 */
package com.telralia.gui.tree;

import com.telralia.BDRC_API;
import com.telralia.model.AbstractBDRC_Object;

public interface BDRC_TreeBrowserInterface {

    public void updateMessage(final String message);

    public BDRC_API getAPI();

    public void updateCurrentSelection(AbstractBDRC_Object next);

}
