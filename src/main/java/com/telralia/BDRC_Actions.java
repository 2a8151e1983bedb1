/*
 * String constants naming selection events, one for each kind of object a user can pick; each
 * constant's value equals its own name.
 */
package com.telralia;

public interface BDRC_Actions {
    final static String OrganizationSelected = "OrganizationSelected";
    final static String GroupSelected = "GroupSelected";
    final static String ProjectSelected = "ProjectSelected";
    final static String StudySelected = "StudySelected";
    final static String WorkflowSelected = "WorkflowSelected";
    final static String FileSelected = "FileSelected";
    final static String FolderSelected = "FolderSelected";
}
