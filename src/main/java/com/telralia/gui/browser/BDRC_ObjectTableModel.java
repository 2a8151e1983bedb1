/*
 * Base table model holding the objects of one list type, such as "projects" or "workflows".
 * refresh replaces or empties the shown list and the full list. search rebuilds the shown list
 * from the full list by name. getValueAt returns names, and selectability defers to the dialog
 * state. The renderer and selection model read listType and getObjects directly.
 */
package com.telralia.gui.browser;

import com.telralia.BDRC_DialogState;
import com.telralia.BDRC_State;
import com.telralia.model.AbstractBDRC_Object;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class BDRC_ObjectTableModel extends AbstractTableModel
{
  public static final String [] ColumnNames = {"", "Name" };
  public static final int [] ColumnWidths = {  25, 400, 250, 250 };
  
  protected BDRC_State state;
  protected String listType = "";
  protected BDRC_DialogState dialogState;
  protected List<AbstractBDRC_Object> objects = new ArrayList<>();
  /**
   * Unfiltered list that search works from; refresh(list) stores the caller's list in both fields
   * without copying it.
   */
  protected List<AbstractBDRC_Object> initialObjects = new ArrayList<>();
  
  public BDRC_ObjectTableModel(BDRC_State s, String type, BDRC_DialogState dState)
  {
    state = s;
    listType = type;
    dialogState = dState;
  }
  
  public int getColumnCount()
  {
    return 1;
  }
  
  public int getRowCount()
  {
    return objects.size();
  }

public Object getValueAt(int rowIndex, int columnIndex)
{
    if (rowIndex < objects.size()) {
      return objects.get(rowIndex).getName();
    }
    return "";
}

  public List<AbstractBDRC_Object> getObjects()
  {
    return objects;
  }

  public void refresh(List<AbstractBDRC_Object> objs)
  {
    objects = objs;
    initialObjects = objs;
    fireTableDataChanged();
  }

  public void refresh()
  {
    // Clears the lists in place. After refresh(list), both fields point to the caller's list, so
    // that list is emptied; after a search, objects is a separate filtered list.
    objects.clear();
    initialObjects.clear();
    fireTableDataChanged();
  }

  public void initializeColumns(JTable table)
  {
    // With no header, the single-column layout shows no titles.
    table.setTableHeader(null);
    table.setIntercellSpacing(new Dimension(2, 2));
    TableColumnModel model = table.getColumnModel();
    TableColumn column = model.getColumn(0);
    column.setCellRenderer(new BDRC_ObjectCellRenderer(state, this));
  }

  public void search(String text)
  {
    if ((text != null) && (!text.isEmpty())) {
      objects = new ArrayList<>();
      for (AbstractBDRC_Object obj : initialObjects) {
        // Only the name is lowercased, so callers must pass lowercase text, as BDRC_SearchField
        // does. For example, "rep" matches "Report.pdf", but "Rep" would match nothing.
        if (obj.getName().toLowerCase().contains(text)) {
          objects.add(obj);
        }
      }
    } else {
      // Null or empty text restores the full list.
      objects = initialObjects;
    }    fireTableDataChanged();
  }

  public boolean canSelectObject(AbstractBDRC_Object object)
  {
    // Delegates to the dialog state; subclasses may override this.
    return dialogState.canSelect(object);
  }
}
