/*
 * Selection model that, outside project and workflow lists, reports a row as selected only when
 * the base model selects it and the table model allows selecting that row's object. As a result,
 * rows the model rejects never read as selected.
 */
package com.telralia.gui.browser;

import com.telralia.model.AbstractBDRC_Object;

import java.util.List;

import javax.swing.DefaultListSelectionModel;

public class BDRC_ListSelectionModel extends DefaultListSelectionModel
{
  BDRC_ObjectTableModel tableModel;

  public BDRC_ListSelectionModel(BDRC_ObjectTableModel m)
  {
    this.tableModel = m;
  }

  public boolean isSelectedIndex(int index)
  {
    boolean isProjectOrWorkflows = ("projects".equals(this.tableModel.listType)) || ("workflows".equals(this.tableModel.listType));
    if (isProjectOrWorkflows) return super.isSelectedIndex(index);
    List<AbstractBDRC_Object> objects = this.tableModel.getObjects();
    // An out-of-range index passes null to canSelectObject.
    AbstractBDRC_Object object = (index >= 0) && (index < objects.size()) ? objects.get(index) : null;
    return (super.isSelectedIndex(index)) && (this.tableModel.canSelectObject(object));
  }
}
