/*
 * Describes which kind of file dialog is showing and decides when its OK action may be enabled.
 * Each instance wraps one BDRC_DialogStatesEnum value, usually built through the static factories.
 * It passes multiselection and per-object selection rules to that value and adds an optional
 * custom title. okEnabled combines the project or workflow, the selected objects, the typed file
 * name and an optional filter into one yes or no answer. The show and text getters return fixed
 * values whatever the state.
 */
package com.telralia;

import com.telralia.gui.BDRC_ObjectFilter;
import com.telralia.model.AbstractBDRC_Object;
import com.telralia.model.BDRC_Project;
import com.telralia.model.BDRC_Workflow;

import java.util.List;

public class BDRC_DialogState {

    private BDRC_DialogStatesEnum stateEnum;

    private boolean isMultiSelection = false;
    /**
     * Empty means no custom title, so getTitle falls back to the enum's default; for example, a
     * Save state built with the one-argument constructor shows "Save Workspace".
     */
    private String title = "";

    public BDRC_DialogState(BDRC_DialogStatesEnum state) {
        stateEnum = state;
    }

    public BDRC_DialogState(BDRC_DialogStatesEnum state, String newTitle) {
        stateEnum = state;
        title = newTitle;
    }

    public static BDRC_DialogState makeBrowserDialogState(String title) {
        return new BDRC_DialogState(BDRC_DialogStatesEnum.Browser, title);
    }

    public static BDRC_DialogState makeAddDialogState(String title) {
        return new BDRC_DialogState(BDRC_DialogStatesEnum.Add, title);
    }

    public static BDRC_DialogState makeImportDivaDialogState(String title) {
        return new BDRC_DialogState(BDRC_DialogStatesEnum.ImportDiva, title);
    }

    public static BDRC_DialogState makeExportImportDivaDialogState(String title) {
        return new BDRC_DialogState(BDRC_DialogStatesEnum.ExportImportFileDiva, title);
    }

    public static BDRC_DialogState makeExportFolderDivaDialogState(String title) {
        return new BDRC_DialogState(BDRC_DialogStatesEnum.ExportFolderDiva, title);
    }

    public static BDRC_DialogState makeSaveDialogState(String title) {
        return new BDRC_DialogState(BDRC_DialogStatesEnum.Save, title);
    }

    public static BDRC_DialogState makeOpenDialogState(String title) {
        return new BDRC_DialogState(BDRC_DialogStatesEnum.Open, title);
    }

    public boolean isMultiselection() { return stateEnum.isMultiselection(); }

    public String getTitle() { return title.isEmpty() ? stateEnum.getTitle() : title; }

    public BDRC_DialogStatesEnum getType() { return this.stateEnum; }

    public boolean canSelect(AbstractBDRC_Object obj) { return this.stateEnum.canSelect(obj); }

    public boolean isAdding() { return this.stateEnum == BDRC_DialogStatesEnum.Add; }

    /**
     * ExportFolderDiva also counts as saving, so okEnabled applies the save rules (a non-empty
     * name plus group membership) to it as well.
     */
    public boolean isSaving() { return this.stateEnum == BDRC_DialogStatesEnum.Save || this.stateEnum == BDRC_DialogStatesEnum.ExportFolderDiva; }

    public boolean isOpening() { return this.stateEnum == BDRC_DialogStatesEnum.Open; }

    public boolean isBrowsing() { return this.stateEnum == BDRC_DialogStatesEnum.Browser; }

    /**
     * Checks the states in this order: Add, Open, saving, then ExportImportFileDiva. Browser and
     * ImportDiva fall through to the final loop. The branches that read fileName or selections
     * call methods on them, so those arguments must not be null there.
     */
    public boolean okEnabled(BDRC_Project proj, BDRC_Workflow workflow, List<AbstractBDRC_Object> selections, String fileName, BDRC_ObjectFilter filter) {

        if (isAdding()) {
            return !fileName.isEmpty();
        } else if ( isOpening()) {
            boolean validFileSelected = false;
            if (!selections.isEmpty()) {
                AbstractBDRC_Object firstSelection = selections.get(0);
                if (filter != null) {
                    // With a filter, only the first selection counts, and it must be a file the
                    // filter accepts. Without a filter, the state's canSelect decides, and for
                    // Open that accepts any non-null object.
                    validFileSelected = firstSelection.isFile() && filter.accept(firstSelection);
                } else {
                    validFileSelected = canSelect(firstSelection);
                }
            }
            return validFileSelected;
        } else if ( isSaving()) {
            boolean canUpload = false;
            if (proj != null) {
                // The project takes precedence over the workflow. With neither, canUpload stays
                // false and OK stays disabled even when a name is typed.
                canUpload = proj.isUserInGroup();
            } else if (workflow != null) {
                canUpload = workflow.isUserInGroup();
            }
            return !fileName.isEmpty() && canUpload;
        } else if ( this.stateEnum  == BDRC_DialogStatesEnum.ExportImportFileDiva) {
            return (proj != null || workflow != null);
        }

        // Enables OK when at least one selection is a file; for example, a folder plus a file
        // gives true, while only folders or an empty list gives false.
        boolean isOk = false;
        for (AbstractBDRC_Object obj : selections) {
            isOk |= obj.isFile();
        }
        return isOk;
    }

    public boolean showFileNameInputField() { return false; }

    public boolean showNewFolderButton() { return false; }

    public boolean showSaveButton() { return false; }

    public boolean showForgetPasswordLink() { return true; }

    public boolean showCreateAccountLink() { return true; }

    public boolean showLearnMoreLink() { return true; }

    public boolean showCancelButton() { return false; }

    public boolean showProgressText() { return true; }

    public String getNetworkDownMessage() { return "Network Disconnected"; }

    public String getCancelButtonText() { return "Cancel"; }

    public String getSaveButtonText() { return "Save"; }

    public String getOpenButtonText() { return "Open"; }

    public String getAddButtonText() { return "Add"; }
}
