/*
 * Lists the dialog kinds, each with a default title and a multiselection flag, and defines which
 * objects each kind lets the user pick.
 */
package com.telralia;

import com.telralia.model.AbstractBDRC_Object;
import com.telralia.util.BDRC_Utility;

public enum BDRC_DialogStatesEnum {
  Open("Open Workspace"),
  Save("Save Workspace"),
  Add("Add Samples", true),
  Browser("Browse Files", true),
  ImportDiva("Select the BD FACSDiva experiment to import"),
  ExportImportFileDiva("Select the BD FACSDiva experiment to import"),
  ExportFolderDiva("Select the BD FACSDiva folder to save");

  private boolean isMultiselection = false;
  private String title;
  /**
   * A state is single-selection unless it uses the two-argument constructor, and only Add and
   * Browser pass true.
   */
  BDRC_DialogStatesEnum(String title) { this(title, false); }
  BDRC_DialogStatesEnum(String title, boolean isMultiselection) {
    this.isMultiselection = isMultiselection;
    this.title = title;
  }

  public boolean isMultiselection() { return isMultiselection; }

  public String getTitle() { return this.title; }

  /**
   * A null object is never selectable. Save and ExportFolderDiva accept only folders, ImportDiva
   * accepts only files whose name BDRC_Utility.isXMLFile accepts, and ExportImportFileDiva accepts
   * either of those.
   */
  public boolean canSelect(AbstractBDRC_Object obj) {
    if (obj == null) { return false; }
    switch (this) {
      case Add:
      case Open:
      case Browser:
        return true;
      case Save:
      case ExportFolderDiva:
        return obj.isFolder();
      case ImportDiva:
        return (obj.isFile() && BDRC_Utility.isXMLFile(obj.getName()));
      case ExportImportFileDiva:
        return (obj.isFile() && BDRC_Utility.isXMLFile(obj.getName())) || obj.isFolder();
    }
    return false;
  }

}
