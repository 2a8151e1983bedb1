/*
 * Holds the outcome of one request: its type, status code, error text, timing and any JSON or
 * downloaded file. The next field can link a further result.
 */
package com.telralia;

import java.io.File;

import org.json.JSONObject;

public class BDRC_HttpResult {
    public boolean success = false;
    public BDRC_API.RequestTypes requestType;
    public String presignedDownloadURL = "";
    public String downloadingFileName = "";
    public File downloadedFile = null;
    public JSONObject responseJSON;
    public int responseCode = -1;
    public String errorMessage = "";
    public long timeToExecuteMs = -1;
    public BDRC_HttpResult next = null;

    public BDRC_HttpResult(BDRC_API.RequestTypes type) { requestType = type; }

    /**
     * The error message must match exactly, so any other wording or letter case is not treated as
     * a token failure.
     */
    public boolean isExpiredOrInvalidToken() {
        return "Expired token".equals(errorMessage) || "Invalid token".equals(errorMessage);
    }
}
