/*
 * Carries the outcome of one request: a status code, a message, a success flag, the execution time
 * and any uploaded or downloaded files. Codes from 200 to 500 match HTTP statuses, while values in
 * the 700s and 990s are local codes. A new instance holds whatever code it is given and stays
 * unsuccessful until success is set.
 */
package com.telralia.comms;

import com.telralia.model.BDRC_File;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BDRC_Response {
    public static final int NO_RESPONSE = 700;
    public static final int MISSING_FILES_FOR_UPLOAD = 710;
    public static final int UPLOAD_CANCELLED = 720;
    public static final int MAX_RETRIES = 730;
    public static final int CANNOT_CONNECT_TO_CLOUD = 740;
    public static final int NO_PARENT_PROJECT_OR_WORKFLOW = 750;
    public static final int IO_EXCEPTION = 760;

    public static final int SUCCESS = 200;
    public static final int NO_CONTENT = 204;
    public static final int BAD_REQUEST = 400;
    public static final int UNAUTHORIZED = 401;
    public static final int FORBIDDEN = 403;
    /**
     * Same value as NO_CONTENT, so the two cannot be told apart by code.
     */
    public static final int UPLOAD_SUCCESS = 204;
    public static final int INTERNAL_SERVER_ERROR = 500;

    public static final int FOUND_INCOMPLETE_FILE = 990;
    public static final int DOWNLOAD_FAILED = 991;
    public static final int DOWNLOAD_CANCELLED = 992;
    public static final int COULD_NOT_FETCH_ORGANIZATIONS = 993;
    public static final int NO_TOKEN = 994;
    public static final int FILE_NOT_FOUND = 995;
    public static final int MOVE_FAILED = 996;
    public static final int UNKNOWN_HOST = 997;
    public static final int NO_PRESIGNED_URL = 998;
    public static final int FOUND = 999;

    public int responseCode = NO_RESPONSE;
    public String responseMsg = "";
    public boolean success = false;
    /**
     * -1 means that no time has been recorded.
     */
    public long timeToExecute = -1;
    public BDRC_File uploadedFile;
    public List<File> downloadedFiles = new ArrayList<>();

    public BDRC_Response(int responseCode, String responseMsg) {
        this.responseCode = responseCode;
        this.responseMsg = responseMsg;
    }

    public BDRC_Response(BDRC_Response r) {
        // Copies only the code, message, success flag and time; uploadedFile stays null and
        // downloadedFiles is a new empty list.
        responseCode = r.responseCode;
        responseMsg = r.responseMsg;
        success = r.success;
        timeToExecute = r.timeToExecute;
    }

    public File getDownloadedFile() {
        // Returns the first downloaded file, or null when there is none.
        return downloadedFiles.isEmpty() ? null : downloadedFiles.get(0);
    }

    /**
     * Method to determine whether the supplied error is related to a network error
     * @param errCode The 3 digit value that represents a BDRC_Response error code
     * @return true if errCode is network related, otherwise false
     */
    public static boolean isNetworkDisconnectedError(String errCode) {
        // Compares string forms, so "997" and "740" give true, and any other string, including
        // null, gives false.
        return ((Integer.toString(UNKNOWN_HOST)).equals(errCode) ||
                (Integer.toString(CANNOT_CONNECT_TO_CLOUD)).equals(errCode));
    }

}
