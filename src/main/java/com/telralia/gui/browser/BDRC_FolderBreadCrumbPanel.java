/*
 * Shows the ancestor folders of a folder as clickable labels, with the outermost folder on the
 * left. addFolderLink rebuilds the panel by walking up through folder parents. A click removes the
 * clicked label and every label to its right, then asks the shared BDRC_State, through the
 * handler, to select the clicked folder's parent: another folder, or the project or workflow that
 * holds it. getLastFolder reads the rightmost label back, and the hover handlers recolor labels.
 */
package com.telralia.gui.browser;

import com.telralia.gui.BDRC_BrowserUtility;
import com.telralia.gui.BDRC_FileBrowserInterface;
import com.telralia.model.AbstractBDRC_Object;
import com.telralia.model.BDRC_Folder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class BDRC_FolderBreadCrumbPanel
  extends JPanel
  implements MouseListener
{
  private BDRC_FileBrowserInterface handler;
  
  public BDRC_FolderBreadCrumbPanel(BDRC_FileBrowserInterface h)
  {
    handler = h;
    
    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
  }
  
  public void addFolderLink(BDRC_Folder folder)
  {
    // Rebuilds from scratch; the blank first label keeps the panel one text line tall even when
    // folder is null.
    removeAll();    
    JLabel empty = new JLabel(" ");
    empty.setFont(BDRC_BrowserUtility.textFont);
    empty.setAlignmentY(Component.TOP_ALIGNMENT);    
    add(empty);    
    if (folder != null) {      
      List<BDRC_LinkedFolderLabel> folders = new ArrayList<>();      
      BDRC_Folder current = folder;      
      while (current != null) {      
        BDRC_LinkedFolderLabel label = new BDRC_LinkedFolderLabel(current);      
        label.setToolTipText("Click to return to parent folder");      
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));      
        label.addMouseListener(this);      
        folders.add(label);      
        // The walk stops at the first parent that is not a folder, such as a project or workflow,
        // or at a folder with no parent, so only folders get links.
        current = (current.getParent() != null && current.getParent().isFolder()) ? (BDRC_Folder)current.getParent() : null;
      }
      // Labels were collected innermost first, so they are added in reverse. For example, passing
      // c inside a/b collects [c, b, a] and shows a/ b/ c/.
      for (int i = folders.size() - 1; i >= 0; i--) {
        add(folders.get(i));
      }
    }
    validate();
    repaint();
  }
  
  protected class BDRC_LinkedFolderLabel
    extends JLabel
  {
    private BDRC_Folder folder;
    
    public BDRC_LinkedFolderLabel(BDRC_Folder f)
    {
      // The trailing slash makes adjacent labels read as a path, while toString gives the bare
      // name.
      super(f.getName() + "/");
      folder = f;
      setAlignmentY(Component.TOP_ALIGNMENT);
      setFont(BDRC_BrowserUtility.textFont);
    }
    
    public BDRC_Folder getFolder()
    {
      return folder;
    }
    
    public String toString()
    {
      return folder.getName();
    }
  }
  
  public void mouseClicked(MouseEvent e)
  {
    if (!(e.getSource() instanceof BDRC_LinkedFolderLabel)) {
      return;
    }
    BDRC_LinkedFolderLabel label = (BDRC_LinkedFolderLabel)e.getSource();
    // The scan runs right to left and removes folder labels up to and including the clicked one;
    // the blank label is skipped. For example, clicking b/ in a/ b/ c/ removes c/ and b/, leaving
    // a/.
    for (int i = getComponentCount() - 1; i >= 0; i--) {
      if ((getComponent(i) instanceof BDRC_LinkedFolderLabel)) {
        BDRC_LinkedFolderLabel currentLabel = (BDRC_LinkedFolderLabel)getComponent(i);
        remove(i);
        if (currentLabel == label) {
          break;
        }
      }
    }
    // The parent of the clicked folder is selected, so clicking b/ selects a, matching the
    // remaining label a/. If the parent is a project or workflow, the folder path is cleared and a
    // selection event fires. A null parent only removes labels.
    AbstractBDRC_Object parentObject = label.getFolder().getParent();
    if (parentObject != null) {
      if (parentObject.isFolder()) {
        handler.getBDRC_State().setSelectedFileOrFolder(parentObject, handler.getAuthInfo());
      } else if (parentObject.isProject()) {
        handler.getBDRC_State().setSelectedFolderPath("");
        handler.getBDRC_State().fireProjectSelection();
      } else if (parentObject.isWorkflow()) {
        handler.getBDRC_State().setSelectedFolderPath("");
        handler.getBDRC_State().fireWorkflowSelection();
      }
    }
    revalidate();
    repaint();
  }
  
  public void mouseEntered(MouseEvent e)
  {
    // Hovered labels turn blue, and exiting restores black.
    if ((e.getSource() instanceof BDRC_LinkedFolderLabel)) {
      BDRC_LinkedFolderLabel label = (BDRC_LinkedFolderLabel)e.getSource();
      label.setForeground(Color.blue);
    }
  }
  
  public void mouseExited(MouseEvent e)
  {
    if ((e.getSource() instanceof BDRC_LinkedFolderLabel)) {
      BDRC_LinkedFolderLabel label = (BDRC_LinkedFolderLabel)e.getSource();
      label.setForeground(Color.black);
    }
  }
  
  public void mousePressed(MouseEvent e) {}
  
  public void mouseReleased(MouseEvent e) {}
  
  public BDRC_Folder getLastFolder()
  {
    // Returns null when the panel is empty or holds only the blank label, as after
    // addFolderLink(null) or after clicking the outermost label.
    int index = getComponentCount() - 1;
    if (index < 0) return null;
    if (!(getComponent(index) instanceof BDRC_LinkedFolderLabel)) return null;
    BDRC_LinkedFolderLabel folderLabel = (BDRC_LinkedFolderLabel)getComponent(index);
    return folderLabel.getFolder();
  }
}
