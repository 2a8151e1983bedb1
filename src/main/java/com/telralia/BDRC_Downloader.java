package com.telralia;

import com.telralia.comms.BDRC_Response;
import com.telralia.model.AbstractBDRC_Object;
import com.telralia.model.BDRC_File;

import java.io.File;

/**
 * Transfers files for the dialogs and checks lock and version state by file ID.
 */
public interface BDRC_Downloader {
    public BDRC_Response downloadFile(BDRC_File file);
    /**
     * filepath is the file's path under parentObject, the upload target, folders and name included.
     */
    public BDRC_Response uploadFile(File uploadingFile, String filepath, AbstractBDRC_Object parentObject, boolean retrieveAfterUpload);
    boolean openLoginDialogIfNeeded();
    public boolean isFileLocked(String fileID);
    public BDRC_File getMostRecentFileVersion(BDRC_File file);
}
