/*
 * Table model for the file-and-folder list that extends the base object model with optional
 * "Created At" and "Created By" columns and an optional filter that decides which objects may be
 * selected. getValueAt returns an empty string for the icon column, formats column 2 from a stored
 * instant, and looks up column 3 through BDRC_State.findUser. Any other column goes to the base
 * class, which shows the name. initializeColumns picks the header array that matches
 * getColumnCount, so the column count and the column setup must agree on showExtraColumns.
 */
package com.telralia.gui.browser;

import com.telralia.BDRC_DialogState;
import com.telralia.BDRC_State;
import com.telralia.gui.BDRC_ObjectFilter;
import com.telralia.model.AbstractBDRC_Object;
import com.telralia.model.BDRC_User;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class BDRC_FileFoldersTableModel extends BDRC_ObjectTableModel
{
  /**
   * Headers for the four-column layout; index 0 is the untitled icon column.
   */
  public static final String [] ColumnNamesExtra = {"", "Name", "Created At", "Created By" };
  /**
   * Widths by column index; this field hides the base class's field of the same name, and the
   * width at index 0 also fixes that column's minimum and maximum.
   */
  public static final int [] ColumnWidths = {  25, 400, 250, 250 };
  protected BDRC_ObjectFilter objectFilter;
  private boolean showExtraColumns = false;
  
  public BDRC_FileFoldersTableModel(BDRC_State s, String type, BDRC_DialogState dState, BDRC_ObjectFilter fi)
  {
    super(s, type, dState);
    objectFilter = fi;
  }
  
  public int getColumnCount()
  {
    return showExtraColumns ? ColumnNamesExtra.length : ColumnNames.length;
  }
  
  public BDRC_ObjectFilter getObjectFilter()
  {
    return objectFilter;
  }

  /**
   * The pattern gives an abbreviated month, an unpadded day, a four-digit year and a 12-hour time
   * with an AM/PM marker.
   */
  private SimpleDateFormat format = new SimpleDateFormat("MMM/d/yyyy hh:mm a");

  public Object getValueAt(int rowIndex, int columnIndex)
  {
    // A row past the end of the list yields null instead of throwing.
    AbstractBDRC_Object obj = rowIndex < objects.size() ? objects.get(rowIndex) : null;
    if (obj == null) return null;
    if (columnIndex == 0) return "";
    if (columnIndex == 2) {
      String val = obj.getCreatedAt();
      // A null or unparseable value throws inside the try and is swallowed, so the raw string (or
      // null) is shown as it is stored.
      try {
        if (val.startsWith("Unknown")) {
          return "No Date";
        }
        Instant instant = Instant.parse(val);
          val = this.format.format(Date.from(instant));
      } catch (Exception e) {}
      return val;
    }
    if (columnIndex == 3)
    {
      // If no user matches the creator id, the cell is empty.
      BDRC_User user = BDRC_State.findUser(obj.getCreatedBy());
      return user == null ? "" : user.getUsername();
    }
    return super.getValueAt(rowIndex, columnIndex);
  }
  
  public void initializeColumns(JTable table)
  {
    // In the two-column layout, the base class first removes the header and sets the spacing; the
    // loop below still sets widths and renderers for both columns.
    if (!showExtraColumns) super.initializeColumns(table);
    TableColumnModel model = table.getColumnModel();
    String[] columns = showExtraColumns ? ColumnNamesExtra : ColumnNames;
    for (int i = 0; i < columns.length; i++) {
      // The table's column model must have at least columns.length columns, or getColumn throws.
      TableColumn column = model.getColumn(i);
      column.setHeaderValue(columns[i]);
      column.setPreferredWidth(ColumnWidths[i]);
      column.setCellRenderer(new BDRC_ObjectCellRenderer(state, this));
      if (i == 0) {
        column.setMaxWidth(ColumnWidths[i]);
        column.setMinWidth(ColumnWidths[i]);
        column.setResizable(false);
      }
    }
  }
  
  public boolean canSelectObject(AbstractBDRC_Object object)
  {
    // When a filter is set, it replaces the dialog state's rule entirely.
    if (objectFilter != null) {
      return objectFilter.accept(object);
    }
    return super.canSelectObject(object);
  }
}
