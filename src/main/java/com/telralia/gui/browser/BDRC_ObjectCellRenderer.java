/*
 * Renders rows of a BDRC_ObjectTableModel. Project and workflow lists get plain gray-on-select
 * coloring. Other lists return a shared folder or file icon label for column 0, highlight selected
 * rows only when the object is selectable, and gray out objects that cannot be selected.
 * Selectability comes from the model given to the constructor, while the row's object comes from
 * the table's own model.
 */
package com.telralia.gui.browser;

import com.telralia.BDRC_State;
import com.telralia.gui.BDRC_BrowserUtility;
import com.telralia.model.AbstractBDRC_Object;

import java.awt.Color;
import java.awt.Component;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class BDRC_ObjectCellRenderer extends DefaultTableCellRenderer
{
  private BDRC_State state;
  private BDRC_ObjectTableModel model;

  public BDRC_ObjectCellRenderer(BDRC_State s, BDRC_ObjectTableModel m)
  {
    this.state = s;
    this.model = m;
    setOpaque(true);
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
  {
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    AbstractBDRC_Object object = null;
    BDRC_ObjectTableModel fjTableModel = null;
    // Rows past the list, or tables with another model type, keep the default rendering returned
    // below.
    if ((table.getModel() instanceof BDRC_ObjectTableModel)) {
      fjTableModel = (BDRC_ObjectTableModel)table.getModel();
      List<AbstractBDRC_Object> objects = fjTableModel.getObjects();
      if (row < objects.size()) {
        object = objects.get(row);
      }
    }
    if (object == null) {
      return this;
    }
    // fjTableModel is non-null here, because object is set only when the table's model is a
    // BDRC_ObjectTableModel.
    boolean isProjectOrWorkflows = ("projects".equals(fjTableModel.listType)) || ("workflows".equals(fjTableModel.listType));
    if (isProjectOrWorkflows) {
      if (isSelected) {
        setBackground(Color.gray);
        setForeground(Color.white);
      } else {
        setForeground(Color.black);
        setBackground(Color.white);
      }
    } else {
      if (column == 0) {
        // The icon label comes from BDRC_BrowserUtility rather than this renderer, so its
        // background is set on it directly and it is returned instead of this.
        JLabel iconLabel = object.isFolder() ? BDRC_BrowserUtility.getFolderIcon() : BDRC_BrowserUtility.getFileIcon();
        if ((isSelected) && (this.model.canSelectObject(object))) {
          iconLabel.setBackground(BDRC_BrowserUtility.highlightPSWColor);
        } else {
          iconLabel.setBackground(Color.white);
        }

        return iconLabel;
      }

      if ((isSelected) && (this.model.canSelectObject(object))) {
        setBackground(BDRC_BrowserUtility.highlightPSWColor);
        setForeground(Color.white);
      }
      else {
        if (this.model.canSelectObject(object)) {
          setForeground(Color.black);
        } else {
          // Unselectable rows are grayed, and noFocusBorder replaces any focus border the
          // superclass just set.
          setForeground(Color.lightGray);
          setBorder(noFocusBorder);
        }
        setBackground(Color.white);
      }
    }

    return this;
  }
}
