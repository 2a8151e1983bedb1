/*
 * Uploads a local file to an organization's cloud upload endpoint in fixed-size chunks, then
 * finalizes it with one multipart request. The constructor records the file's size, chunk count,
 * flow identifier and parent, and enables the PATCH method once per JVM. doUpload reads the file
 * in order and handles each chunk in two steps. A GET carrying the flow query parameters returns
 * either a presigned URL or the body "FOUND", and a PUT then sends the chunk's bytes to that URL,
 * with up to maxNumRetries attempts per chunk. When the last chunk succeeds, a PATCH, or a POST
 * with a method-override header, sends the same flow fields as form data. All helpers write their
 * outcome into a single shared BDRC_Response, and chunkSize and the PATCH flags are static, so
 * they are shared by every instance.
 */
package com.telralia.comms;

import com.telralia.BDRC_API;
import com.telralia.CloudAuthInfoInterface;
import com.telralia.gui.auth.BDRC_AuthUtility;
import com.telralia.util.BDRC_Utility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prepares and uploads a file in chunks
 */
public class BDRC_ChunkedUploader {
	/** Debugging mode flag. */
	private boolean debug = false;
	/** Project or workflow. */
	private boolean isProject = false;
	/** The file to be uploaded. */ 
	private File file;
	/** URL of server */
	private String urlString;
	/** Name of file, no path info. */
	private String filename;
	/** Path info */
	private String envoyRelativePath;
	/** Parent ID for this file */
	private String parentId;
	/** The organization ID for this file */
	private String orgId;
	/** Chunk identifier, not currently used. */
	@SuppressWarnings("unused")
	private String chunkIdentifier;
	/** Unique flow identifier for this file */
	private String flowIdentifier;
	/** File size. */
	long fileSize;
	/**  Number of chunks */
	long numChunks;
	/** Size of chunks. (5 MB) */
	public static int chunkSize = 5 * 1024 * 1024;
	/** Mime type. */
	private String mime;
	/** File upload line separator. */
	final String lineEnd = "\r\n";
	/** File upload separator. */
	final String boundary = "*****";
	/** Date file was last modified. */
	private String lastModified;
	/** Maximum times to try the upload each chunk. */
	int maxNumRetries = 3;
	/** 
	 * Behavior to take if a file with the same name/path already exists on the server.
	 */
	private String onDuplicate = "overwrite";
	
	/**
	 * Supplies the token, the base API URL, the upload monitor and the CloudAuthInfoInterface that
	 * opens connections, holds the timeout and records every request.
	 */
	private BDRC_API bdrcAPI;
	
    /**
     * uploadUrl is stored here, but doUpload overwrites urlString from the API's base URL before
     * any request is made. If probing the MIME type or the modification time throws, the exception
     * is printed, mime and lastModified stay null, and construction still completes.
     */
    public BDRC_ChunkedUploader(File uploadFile, String filePath, String uploadUrl, String onDuplicate, int maxRetries, 
    		String org, String parent, boolean isProj, BDRC_API api) {
    	this.bdrcAPI = api;
    	this.file = uploadFile;
        this.urlString = uploadUrl;
        this.onDuplicate = onDuplicate;
        this.maxNumRetries = maxRetries;
        // allowMethods guards itself with a static flag, so only the first construction in the JVM
        // runs the reflection and later ones return at once.
        allowMethods("PATCH");
        this.filename = file.getName();
        this.fileSize = file.length();
        // The chunk count comes from BDRC_Utility, not from chunkSize here. doUpload later reads
        // every chunk except the last at chunkSize and gives the last whatever bytes remain.
        this.numChunks = BDRC_Utility.getNumberOfUploadChunks(uploadFile);
        this.envoyRelativePath = filePath;
        this.chunkIdentifier = UUID.randomUUID().toString();
        this.orgId = org;
        this.parentId = parent;
        this.isProject = isProj;
        // This must run after fileSize, file and envoyRelativePath are set, because the identifier
        // is built from all three.
        this.flowIdentifier = createFlowIdentifier();
        try {
			this.mime = Files.probeContentType(file.toPath());
            this.lastModified = Files.getLastModifiedTime(file.toPath()).toString();
		} catch (IOException e) {
			e.printStackTrace();
		}     
    }   
    
    /**
     * Builds the identifier the server uses to group this file's chunks. The prefix is the file
     * size in bytes, except for files under 1,000,000 bytes, where it is the MD5 result of
     * BDRC_AuthUtility.calculateMessageDigest for the absolute path. If that call throws, the size
     * prefix is kept.
     */
    private String createFlowIdentifier() {
		String prefix = Long.toString(fileSize);
		try {
			if (fileSize < 1000000)
				prefix = BDRC_AuthUtility.calculateMessageDigest(file.getAbsolutePath(), "MD5");
		} catch (Exception e) {}
	    // Every character other than letters, digits, underscore and hyphen is stripped from the
	    // path. For example, size 20000000 and path "data/run 1.fcs" give "20000000-datarun1fcs".
	    return prefix + "-" + envoyRelativePath.replaceAll("[^0-9a-zA-Z_-]", "");
    }
    
    /**
     * The token is fetched again on every call, so each request uses whatever token the API holds
     * at that moment.
     */
    private String getJWT() {
		return BDRC_API.getBDRC_Token();
    }
    
    /**
     * Set the maximum chunk size to send. Initial default is 5MB;
     * @param newSize the new size, at least 5MB
     */
    public void setChunkSize(int newSize){
    	// Any request below 5 MiB is silently ignored. Because chunkSize is static, an accepted
    	// change also affects every other uploader instance.
    	if (newSize < 5 * 1024 * 1024)
    		return;
    	chunkSize = newSize;
    	// This uses integer division. For example, a 13 MiB file with 5 MiB chunks gives 2 chunks:
    	// the first reads 5 MiB and the second takes the remaining 8 MiB.
    	numChunks = fileSize < chunkSize ? 1 : file.length() / chunkSize;
    }
     
    /**
     * Upload a file in chunks from the file system of the local computer while informing the upload monitor
     * @return	BDRC_Response the final response. If BDRC_Response.success is true, upload was successful,
	 * otherwise BDRC_Response will have an responseCode and responseMsg indicate the problem.
     */
    @SuppressWarnings("resource")
	public BDRC_Response doUpload() {
    	
    	// These two checks return before the try block. On that path the monitor is never told the
    	// upload is done, and timeToExecute is not set.
    	CloudAuthInfoInterface authInfo = bdrcAPI.getCloudAuthInfo();
		BDRC_Response bdrcResponse = new BDRC_Response(BDRC_Response.NO_RESPONSE, "");
    	if (getJWT() == null)
			return new BDRC_Response(BDRC_Response.NO_TOKEN, "Could not upload because there is no authorization token");
    	if (!authInfo.canConnectToCloud())
			return new BDRC_Response(BDRC_Response.CANNOT_CONNECT_TO_CLOUD, "Cannot connect to BD Research Cloud at this time.");
    	
    	// The endpoint is always rebuilt from the API's base URL and orgId, so the URL given to
    	// the constructor is not used for requests.
    	urlString = bdrcAPI.getBDRC_API_URL() + "/organizations/" + orgId + "/upload";
    	BDRC_UploadMonitorInterface monitor = bdrcAPI.getUploadMonitor();
	    // chunkId is 1-based, and these values feed flowChunkNumber on the server.
	    int chunkId = 1;
	    long totalStartTime = System.currentTimeMillis();  
	    BufferedInputStream stream = null;
	    try {
	    	long currentChunkSize = 0;
	    	// A single stream is read in order across all chunks, so chunks must be processed
	    	// strictly in sequence. The finally block closes it on every exit from this try.
	    	stream = new BufferedInputStream(new FileInputStream(file));   	
	    	if (monitor != null)
    			monitor.startUpload(numChunks);

	    	
	    	// The loop also stops early if a helper records UNKNOWN_HOST, although the checks
	    	// after each chunk normally return before that.
	    	for (; (chunkId <= numChunks) && (bdrcResponse.responseCode != BDRC_Response.UNKNOWN_HOST); chunkId++){
	    		
				// Cancellation is checked only between chunks, so a chunk already in progress
				// finishes before the cancel takes effect. The return still passes through the
				// finally block, which notifies the monitor.
				if ((monitor != null) && monitor.isCancelled()){
					bdrcResponse.responseCode = BDRC_Response.UPLOAD_CANCELLED;
					bdrcResponse.responseMsg = "Upload operation cancelled";
					bdrcResponse.success = false;
					System.out.println(bdrcResponse.responseMsg);
					return bdrcResponse;
				}
	    		
	    		int attemptsToUpload = 0;
	    		long startTime = System.currentTimeMillis();
	    		// An IOException here is outside the chunk-level try, so it is caught by the outer
	    		// handler and ends the whole upload with IO_EXCEPTION.
	    		long remaining = stream.available();
	    		// Every chunk except the last uses the nominal chunkSize, and the last takes
	    		// whatever is left in the stream.
	    		currentChunkSize = (chunkId < numChunks) ? chunkSize : remaining;
	    		try {
					// The buffer is filled once, before the retry loop, so every retry of this
					// chunk resends the same bytes.
					byte[] buffer = new byte[(int) currentChunkSize];
					stream.read(buffer);
					boolean okToUploadChunk = true;
					bdrcResponse.success = false;
					// Retries continue until the chunk succeeds, maxNumRetries attempts are used,
					// or a helper records CANNOT_CONNECT_TO_CLOUD. With maxNumRetries of 0 the
					// body never runs and the chunk ends in MAX_RETRIES.
					while (okToUploadChunk && (attemptsToUpload < maxNumRetries) && (bdrcResponse.responseCode != BDRC_Response.CANNOT_CONNECT_TO_CLOUD)) {
						try {
					    	// create a URL object which points to the file upload REST service    	
					        URIBuilder uBuilder = new URIBuilder(urlString);
					        // A fresh builder is made for each attempt, so the query parameters
					        // are never added twice.
					        addQueryParameters(uBuilder, chunkId, currentChunkSize);
					        URL url = uBuilder.build().toURL();

					        // ask for a presigned URL, then write the file chunk to it and collect the response 
						    HttpsURLConnection con = (HttpsURLConnection) authInfo.getConnection(url);			
							JSONObject responseJSON = sendUploadGET(con, bdrcResponse);
							// sendUploadGET already set success when the server reported the file
							// as existing, so the chunk counts as done without a PUT.
							if (bdrcResponse.responseCode == BDRC_Response.FOUND)
								break;
							else if (responseJSON == null) {
								// A message recorded earlier, such as the server's status text
								// after a 4xx or 5xx response, is kept. The generic text is used
								// only when nothing was recorded.
								if (bdrcResponse.responseMsg.isEmpty())
									bdrcResponse.responseMsg = "No response from upload GET";
								break;
							}	
							else {
								// An empty string stands for a missing key, so an absent URL and a
								// blank URL are handled the same way.
								String presignedURL = responseJSON.optString("presigned_upload_url", "");
								if (!presignedURL.isEmpty()) {
									// The same connection factory opens the presigned URL, which
									// is a separate host-provided address rather than the API
									// endpoint.
									con = (HttpsURLConnection) authInfo.getConnection(new URL(presignedURL));	
									sendUploadPUT(con, buffer, bdrcResponse);
									// The elapsed time is measured from the chunk's start, so a
									// retried chunk reports the time of all its attempts so far.
									outputToEngineWindow(chunkId, bdrcResponse.responseMsg, System.currentTimeMillis() - startTime);	
									if (bdrcResponse.responseCode == BDRC_Response.SUCCESS) {
										System.out.println("File upload chunk (" + chunkId + " of " + numChunks + ")  of file "  + 
											envoyRelativePath + " response: " + bdrcResponse.responseMsg);
										okToUploadChunk = false;
										bdrcResponse.success = true;
									} else if (bdrcResponse.responseCode == BDRC_Response.FORBIDDEN) {
										bdrcResponse.responseMsg = "Upload operation was forbidden";
										return bdrcResponse;
									} else if (bdrcResponse.responseCode == BDRC_Response.BAD_REQUEST) {
										bdrcResponse.responseMsg = "Bad request for upload operation";
										return bdrcResponse;
									} else if ((bdrcResponse.responseCode == BDRC_Response.UNKNOWN_HOST) || (bdrcResponse.responseCode == BDRC_Response.INTERNAL_SERVER_ERROR) || (bdrcResponse.responseCode == BDRC_Response.IO_EXCEPTION)) {
										// These codes are treated as fatal for the whole upload,
										// and no retry is made even if attempts remain.
										return bdrcResponse;								
									} else {
										System.out.println("*****\tFile upload failure" + 
											"\n*****\t\turl:" + urlString + 
											"\n*****\t\tresponseCode:" + bdrcResponse.responseCode + "\n*****\t\tresponse message: " + bdrcResponse.responseMsg);
										debugErrorResponse(con);
									}
									// Only responses that reach this point count as an attempt. A
									// null GET response or an empty presigned URL breaks out and
									// ends the upload.
									attemptsToUpload++;
								} else {
									bdrcResponse.responseCode = BDRC_Response.NO_PRESIGNED_URL;
									bdrcResponse.responseMsg = "Presigned URL was empty";
									break;
								}
							}
						} catch (SocketTimeoutException e) {
							// Each timeout raises the shared connection timeout by half, truncated
							// to an int, and the increase lasts beyond this upload. For example,
							// 10000 ms becomes 15000 ms and then 22500 ms.
							authInfo.setConnectionTimeout((int) (authInfo.getConnectionTimeout() * 1.5));
							System.out.println("SocketTimeoutException increasing connectionTimeout to " + authInfo.getConnectionTimeout());
							attemptsToUpload++;
						} catch (Exception e) {
							// Any other exception, such as a URI syntax error or a failed cast,
							// uses up one attempt and the loop tries again.
							System.out.println("BDRC_ChunkedUploader.doUpload: " + e.getMessage());
							attemptsToUpload++;
						}
					}		
		    		// success is reset for each chunk, so it tells whether this chunk went.
		    		if ((monitor != null) && bdrcResponse.success) 
		    			monitor.chunkUploaded(chunkId);
					// These checks repeat the ones inside the retry loop because a code can also
					// be recorded by the GET step, which breaks out of the loop without returning.
					if (bdrcResponse.responseCode == BDRC_Response.FORBIDDEN) {
						bdrcResponse.responseMsg = "Upload operation was forbidden";
						return bdrcResponse;
					}
					if (bdrcResponse.responseCode == BDRC_Response.BAD_REQUEST) {
						bdrcResponse.responseMsg = "Bad request for upload operation";
						return bdrcResponse;
					}
					if ((bdrcResponse.responseCode == BDRC_Response.UNKNOWN_HOST) || (bdrcResponse.responseCode == BDRC_Response.INTERNAL_SERVER_ERROR) || (bdrcResponse.responseCode == BDRC_Response.IO_EXCEPTION)) { 
						return bdrcResponse;
					}
					// okToUploadChunk is still true only if no PUT succeeded, so this means every
					// attempt was used up without success.
					if (okToUploadChunk && (attemptsToUpload >= maxNumRetries)) {
						bdrcResponse.responseCode = BDRC_Response.MAX_RETRIES;
						bdrcResponse.responseMsg = "Maximum number of attempt to uploads without success: " + attemptsToUpload; 
						return bdrcResponse;
					}
					// A chunk that did not go (no usable GET response or presigned URL) ends the upload.
					if (!bdrcResponse.success)
						return bdrcResponse;
				} catch (MalformedURLException e) {
					// A MalformedURLException here is only logged, and the loop moves on to the
					// next chunk.
					System.out.println("BDRC_ChunkedUploader.doUpload: " + e.getMessage());
				} catch (IOException e) {
					// A failed read of the chunk buffer lands here. The code is recorded, but the
					// loop continues with the next chunk, whose retry loop resets success.
					bdrcResponse.responseCode = BDRC_Response.IO_EXCEPTION;
					bdrcResponse.responseMsg = e.getMessage();
					System.out.println("BDRC_ChunkedUploader.doUpload: " + e.getMessage());
				}
	    	}
			// if the entire file uploaded OK, then final flagging PATCH request
	    	chunkId--;
			// The PATCH step runs only when the final chunk succeeded or was reported FOUND. Any
			// earlier failure would already have returned.
			if (bdrcResponse.success) {
		    	finishPatchRequest(chunkId, currentChunkSize, bdrcResponse);
			} else if (bdrcResponse.responseCode != BDRC_Response.FOUND) {
				System.out.println("BDRC_ChunkedUploader finishPatchRequest not executed, responseCode= " + bdrcResponse.responseCode);
			}	
	    } catch (FileNotFoundException e1) {
	        System.out.println("BDRC_ChunkedUploader.doUpload: " + e1.getMessage());
		} catch (IOException e) {
			bdrcResponse.responseCode = BDRC_Response.IO_EXCEPTION;
			bdrcResponse.responseMsg = e.getMessage();
			System.out.println("BDRC_ChunkedUploader.doUpload: " + e.getMessage());
		} finally {
			// The finally block runs on every return inside the try, including cancel, FORBIDDEN,
			// BAD_REQUEST and MAX_RETRIES, so the stream is always closed and the monitor always
			// notified.
			try {
				if (stream != null)
					stream.close();
			} catch (Exception e) {
				System.out.println("BDRC_ChunkedUploader could not close stream: " + e.getMessage());
			}
			// if a monitoring object is available, then tell it we are finished with everything
			if (monitor != null)
				monitor.uploadDone(bdrcResponse);
		} 
	    // The total time is set only when the loop ends normally, so early returns leave
	    // timeToExecute unset.
	    bdrcResponse.timeToExecute = System.currentTimeMillis() - totalStartTime;
		return bdrcResponse;
    }

    /**
     * Returns the parsed JSON body. It returns null on 403, on a failed body read, or after a
     * caught exception, and the caller treats null as no usable response. A "FOUND" body sets 999
     * and success and returns null. Errors are recorded in bdrcResponse instead of thrown, except a
     * timeout, which doUpload counts as an attempt.
     */
    private JSONObject sendUploadGET(HttpsURLConnection con, BDRC_Response bdrcResponse) throws SocketTimeoutException {   
    	// The timeout is read from the shared auth info on each call, so any increase made after a
    	// SocketTimeoutException applies to the next attempt.
    	CloudAuthInfoInterface authInfo = bdrcAPI.getCloudAuthInfo();
		JSONObject responseObj = null;
		long fileCheckStartTime = System.currentTimeMillis();
		try {
			con.setRequestProperty("Authorization", ("Bearer " + getJWT()));
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("Cache-Control", "no-cache");
		    con.setRequestMethod("GET");
			con.setConnectTimeout(authInfo.getConnectionTimeout());
		    con.setUseCaches(false);
		    con.setDoInput(true);
			con.setDoOutput(true);
		    con.connect();
		    // getResponseCode sends the request if connect had not already done so, so the code
		    // and status text are set before any body is read.
		    bdrcResponse.responseCode = con.getResponseCode();
		    bdrcResponse.responseMsg = con.getResponseMessage();

	        // For 403 the body is not read. doUpload sees the null result, breaks, and then
	        // returns on the recorded FORBIDDEN code.
	        if (bdrcResponse.responseCode == BDRC_Response.FORBIDDEN)
	        	return null;

			String payload = "{}";
			try {
				// HttpURLConnection throws an IOException from getInputStream for status codes of
				// 400 and above. This catch therefore returns null with the server's status text
				// still set in bdrcResponse.
				BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
				payload = BDRC_Utility.bufferedReaderToString(in);
				in.close();
			} catch (Exception e) {
				return null;
			} 
	        
			// The comparison ignores case, so "found" or "Found" also mark an existing file. Only
			// a non-FOUND body is parsed, and invalid JSON jumps to the JSONException handler
			// below.
			if ("FOUND".equals(payload.toUpperCase())) {
	        	bdrcResponse.success = true;
	        	bdrcResponse.responseCode = BDRC_Response.FOUND;
	        	bdrcResponse.responseMsg = "Found existing file: " + filename;
	        } else
	        	responseObj = new JSONObject(payload);
	        
			try {
				JSONObject reqObj = new JSONObject();
				reqObj.put("type",  BDRC_API.RequestTypes.upload.toString() + "GET");
				reqObj.put("url", con.getURL().toString());

				// fill in cached 'response' object
				JSONObject respObj = new JSONObject();
				respObj.put("responseCode",  "" + bdrcResponse.responseCode);
				respObj.put("responseMsg",  "" + bdrcResponse.responseMsg);

				String response = BDRC_Utility.prettyprintJson(respObj).replaceAll("\t", " ");
				// Each GET is recorded with its URL, status and elapsed time. A JSON failure while
				// building this record is only logged and does not change the response.
				authInfo.requestExecuted(reqObj, response, (System.currentTimeMillis() - fileCheckStartTime)); 
			} catch (JSONException e) {
				System.out.println("BDRC_ChunkedUploader.sendUploadGET Minor JSON exception: " + e.getMessage() );
			} 
		    con.disconnect();
		} catch (MalformedURLException e) {
			System.out.println("BDRC_ChunkedUploader.sendUploadGET " + e.getMessage());
		} catch (UnknownHostException | SocketException e) {
			// SocketTimeoutException is not a SocketException, so timeouts skip this branch and
			// reach the rethrow below.
			handleException(e, con.getURL().toString(), BDRC_Response.UNKNOWN_HOST, "The URL for the server is no longer valid (Unknown Host).", bdrcResponse);
			System.out.println("BDRC_ChunkedUploader.sendUploadGET: " + e.getMessage());
		} catch (SocketTimeoutException e) {
			throw e; // doUpload raises the timeout and tries again
		} catch (IOException e) {
			handleException(e, con.getURL().toString(), BDRC_Response.IO_EXCEPTION, e.getMessage(), bdrcResponse);
			System.out.println("BDRC_ChunkedUploader.sendUploadGET: " + e.getMessage());
		} catch (JSONException e1) {
			// Invalid JSON in the body makes this method return null, so doUpload ends the chunk
			// with NO_RESPONSE and the parser's message.
			bdrcResponse.success = false;
			bdrcResponse.responseCode = BDRC_Response.NO_RESPONSE;
			bdrcResponse.responseMsg = e1.getMessage();
		}	
		return responseObj;
    }
    
    /**
     * Records a failed request both in the shared response and in the cloud error information.
     * When errMsg is empty the response gets the exception's message, but setCloudErrorInfo still
     * receives the empty errMsg.
     */
    protected void handleException(Exception e, String url, int errCode, String errMsg, BDRC_Response bdrcResponse) {
    	bdrcResponse.success = false;
		bdrcResponse.responseCode = errCode;
		bdrcResponse.responseMsg = errMsg.isEmpty() ? e.getMessage() : errMsg;
		bdrcAPI.getCloudAuthInfo().setCloudErrorInfo("" + errCode, errMsg, null, errMsg);
    	try {
    		JSONObject reqObj = new JSONObject();
			reqObj.put("type",  BDRC_API.RequestTypes.upload);
			reqObj.put("url", url);

			// fill in cached 'response' object
			JSONObject respObj = new JSONObject();
			respObj.put("exceptionMessage", e.getMessage());
			respObj.put("errorCode",  "" + errCode);
			respObj.put("errorMessage",  errMsg);

			String response = BDRC_Utility.prettyprintJson(respObj).replaceAll("\t", " ");
			// An exception has no measured duration, so 0 is logged as the elapsed time.
			bdrcAPI.getCloudAuthInfo().requestExecuted(reqObj, response, 0L); 
	    } catch (JSONException e1) {} 
	}
    
    /** Writes one chunk to the presigned upload URL.
     * @param con */
    private void sendUploadPUT(HttpsURLConnection con, byte[] buffer, BDRC_Response bdrcResponse) throws SocketTimeoutException {   
    	// The read and connect timeouts both use the shared connection timeout, so a chunk
    	// transfer that runs longer than that raises SocketTimeoutException and costs an attempt
    	// in doUpload.
    	CloudAuthInfoInterface authInfo = bdrcAPI.getCloudAuthInfo();
		long startTime = System.currentTimeMillis();
		try {
			con.setReadTimeout(authInfo.getConnectionTimeout());
			con.setConnectTimeout(authInfo.getConnectionTimeout());
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("PUT");
			con.setRequestProperty("Connection", "Keep-Alive");
		
			// The body is the raw chunk bytes with no multipart framing. The presigned URL itself
			// identifies where the bytes belong.
			DataOutputStream dos = new DataOutputStream(con.getOutputStream());
			dos.write(buffer);
			dos.flush();
			dos.close();			
			// The status code is read only after the output stream is closed, which is when the
			// request is completed.
			bdrcResponse.responseCode = con.getResponseCode();
			bdrcResponse.responseMsg = con.getResponseMessage();
			con.disconnect();
				
			try {
				// fill in cached 'request' object
				JSONObject reqObj = new JSONObject();
				reqObj.put("type",  BDRC_API.RequestTypes.upload.toString() + "PUT");
				// getURL still works after disconnect because it returns the URL stored in the
				// connection object.
				reqObj.put("url", con.getURL().toString());

				// fill in cached 'response' object
				JSONObject respObj = new JSONObject();
				respObj.put("responseCode",  "" + bdrcResponse.responseCode);
				respObj.put("responseMsg",  "" + bdrcResponse.responseMsg);

				String response = BDRC_Utility.prettyprintJson(respObj).replaceAll("\t", " ");
				authInfo.requestExecuted(reqObj, response, (System.currentTimeMillis() - startTime)); 
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		} catch (MalformedURLException e) {
		} catch (UnknownHostException | SocketException e) {
			handleException(e, con.getURL().toString(), BDRC_Response.UNKNOWN_HOST, "The URL for the server is no longer valid (Unknown Host).", bdrcResponse);
			System.out.println("BDRC_ChunkedUploader.sendUploadPUT: " + e.getMessage());
		} catch (SocketTimeoutException e) {
			throw e; // doUpload raises the timeout and tries again
		} catch (IOException e) {
			handleException(e, con.getURL().toString(), BDRC_Response.IO_EXCEPTION, e.getMessage(), bdrcResponse);
			System.out.println("BDRC_ChunkedUploader.sendUploadPUT: " + e.getMessage());
		}
    }
    
    /**  When last chunk has been uploaded, this informs the cloud everything is complete  **/
    private void finishPatchRequest(int chunkId, long currentChunkSize, BDRC_Response bdrcResponse) {  
    	// The final URL repeats only the parent parameters, and the flow fields travel in the
    	// multipart body that sendUploadPATCH writes.
    	CloudAuthInfoInterface authInfo = bdrcAPI.getCloudAuthInfo();
		HttpsURLConnection con;
		try {
		    // first formulate and open URL connection with the query parameters
		    URIBuilder uBuilder = new URIBuilder(urlString);
		    List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		    pairs.add(new BasicNameValuePair("parent", (isProject ? "project" : "workflow")));
		    pairs.add(new BasicNameValuePair((isProject ? "project_id" : "workflow_id"), parentId));
		    uBuilder.addParameters(pairs);
		    URL url = uBuilder.build().toURL();		
		    if (debug) {
				System.out.println("url=\n" + url.toString());
		    }
			con = (HttpsURLConnection) authInfo.getConnection(url);
	    	sendUploadPATCH(con, chunkId, currentChunkSize, bdrcResponse); 
	    } catch (Exception e) {
			// Any failure while building or opening the connection sets IO_EXCEPTION here, but
			// success keeps the value it had when this method was called.
			bdrcResponse.responseCode = BDRC_Response.IO_EXCEPTION;
			System.out.println("BDRC_ChunkedUploader.finishPatchRequest " + e.getMessage());
		}
    }
    
    /**
     * The PATCH body takes the form of an opening boundary, then each form field followed by a
     * boundary line, then the closing "--*****--" marker. The JSON built alongside is used only
     * for debug output.
     */
    private JSONObject sendUploadPATCH(HttpsURLConnection con, int chunkId, long currentChunkSize, BDRC_Response bdrcResponse) {   
		JSONObject responseObj = null;
    	CloudAuthInfoInterface authInfo = bdrcAPI.getCloudAuthInfo();
		long startTime = System.currentTimeMillis();
		try {   
			// The streaming mode and the headers must be set before getOutputStream, because
			// HttpURLConnection rejects those changes once the connection is open.
			writeHeaders(con);
			con.setRequestProperty("Cache-Control", "no-cache");
			con.setConnectTimeout(authInfo.getConnectionTimeout());
			
			// set up for patch
			if (usePatchOverride) {
				// This branch is taken when allowMethods could not add PATCH to HttpURLConnection.
				// The request is then sent as a POST that carries the intended method in a header.
				con.setRequestProperty("X-HTTP-Method-Override", "PATCH");
				con.setRequestMethod("POST");
			} else
				con.setRequestMethod("PATCH");
		
		    con.setUseCaches(false);
		    con.setDoInput(true);
			con.setDoOutput(true);
			DataOutputStream dos = new DataOutputStream(con.getOutputStream());
			dos.writeBytes("--" + boundary + lineEnd);	
			JSONObject json = makeFormFields(dos, chunkId, currentChunkSize);
			if (debug && (json != null))
				System.out.println(json);
	
			dos.writeBytes("--" + boundary + "--" + lineEnd);
			dos.flush();
			dos.close();
			int prevcode = bdrcResponse.responseCode;
			bdrcResponse.responseCode = con.getResponseCode();
			// Only the UPLOAD_SUCCESS code counts as a finished upload. Any other status clears
			// success, including one left from the chunk loop.
			bdrcResponse.success = (bdrcResponse.responseCode == BDRC_Response.UPLOAD_SUCCESS);
			bdrcResponse.responseMsg = bdrcResponse.success ? "Upload successful" : con.getResponseMessage();
			// If the chunks were skipped because the file already existed and the finalizing call
			// then fails, the FOUND result is restored, so the caller still sees an existing file.
			if (!bdrcResponse.success && (prevcode == BDRC_Response.FOUND)) {
				bdrcResponse.responseCode = BDRC_Response.FOUND;
				bdrcResponse.responseMsg = "Found existing file: ";
			}
			con.disconnect();
				
			try {
				// fill in cached 'request' object
				JSONObject reqObj = new JSONObject();
				reqObj.put("type",  BDRC_API.RequestTypes.upload.toString() + "PATCH");
				reqObj.put("url", con.getURL().toString());

				// fill in cached 'response' object
				JSONObject respObj = new JSONObject();
				respObj.put("responseCode",  "" + bdrcResponse.responseCode);
				respObj.put("responseMsg",  "" + bdrcResponse.responseMsg);

				String response = BDRC_Utility.prettyprintJson(respObj).replaceAll("\t", " ");
				authInfo.requestExecuted(reqObj, response, (System.currentTimeMillis() - startTime)); 
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		} catch (MalformedURLException e) {
		} catch (UnknownHostException | SocketException e) {
			handleException(e, con.getURL().toString(), BDRC_Response.UNKNOWN_HOST, "The URL for the server is no longer valid (Unknown Host).", bdrcResponse);
			System.out.println("BDRC_ChunkedUploader.sendUploadPATCH: " + e.getMessage());
		} catch (IOException e) {
			handleException(e, con.getURL().toString(), BDRC_Response.IO_EXCEPTION, e.getMessage(), bdrcResponse);
			System.out.println("BDRC_ChunkedUploader.sendUploadPATCH: " + e.getMessage());
		}
		return responseObj;
    }
    
    /**
     * These parameters are sent on every chunk GET. flowChunkSize is always the nominal chunkSize,
     * while flowCurrentChunkSize gives the actual bytes. For example, a 13 MiB file's second chunk
     * reports 5242880 and 8388608.
     */
    private void addQueryParameters(URIBuilder uBuilder, int chunkId, long currentChunkSize) {
	    // Build the URL query parameters
	    List<NameValuePair> pairs = new ArrayList<NameValuePair>();
	    pairs.add(new BasicNameValuePair("mimeType", "application/binary")); 
	    pairs.add(new BasicNameValuePair("onDuplicate", onDuplicate));
		// Zero or negative values leave out the chunk number or current size parameter instead of
		// sending 0.
		if (chunkId > 0)
	        pairs.add(new BasicNameValuePair("flowChunkNumber", ("" + chunkId))); 
	    pairs.add(new BasicNameValuePair("flowChunkSize", Long.toString(chunkSize)));
		if (currentChunkSize > 0)  
	    	pairs.add(new BasicNameValuePair("flowCurrentChunkSize", Long.toString(currentChunkSize)));
	    pairs.add(new BasicNameValuePair("flowTotalSize", Long.toString(fileSize)));
	    pairs.add(new BasicNameValuePair("flowIdentifier", flowIdentifier));
	    pairs.add(new BasicNameValuePair("flowRelativePath", envoyRelativePath));
	    pairs.add(new BasicNameValuePair("flowFilename", filename));
	    pairs.add(new BasicNameValuePair("flowTotalChunks", ("" + numChunks)));	
	    pairs.add(new BasicNameValuePair("description", "This file was uploaded from FlowJo Desktop"));
	    pairs.add(new BasicNameValuePair("parent", (isProject ? "project" : "workflow")));	
	    pairs.add(new BasicNameValuePair((isProject ? "project_id" : "workflow_id"), parentId));	

	    uBuilder.addParameters(pairs);
    } 
    
	/**
	 * Adds one per-chunk record to the request log with the chunk position, file details and the
	 * PUT's status text, so progress shows up alongside the raw HTTP entries.
	 */
	private void outputToEngineWindow(int chunkId, String responseMsg, long execTime) {
		CloudAuthInfoInterface authInfo = bdrcAPI.getCloudAuthInfo();
		try {
			// fill in cached 'request' object
			JSONObject reqObj = new JSONObject();
			reqObj.put("type",  "upload");
			reqObj.put("chunkNumber",  chunkId);
			reqObj.put("totalChunks",  numChunks);
			reqObj.put("fileName",  filename);
			reqObj.put("fileSize",  fileSize);
			reqObj.put("uploadURL",  urlString);
			
			// fill in cached 'response' object
			JSONObject respObj = new JSONObject();
			respObj.put("response",  responseMsg);
			             
			String response = BDRC_Utility.prettyprintJson(respObj).replaceAll("\t", " ");
			authInfo.requestExecuted(reqObj, response, execTime);  
		} catch (JSONException e) {
			System.out.println("JSONException caught while caching a chunked upload request");
			e.printStackTrace();
		}
	}
    
    /**
     * Writes 11 form fields, the same flow values as the GET query apart from the parent
     * parameters, which finishPatchRequest puts in the URL. Each field is also copied into the
     * returned JSON for debugging.
     */
    private JSONObject makeFormFields(DataOutputStream dos, int chunkId, long currentChunkSize) throws IOException {
    	JSONObject json =  new JSONObject();
        if (debug) 
        	System.out.print("--" + boundary + lineEnd);	
    	addFormField(dos, "mimeType", "application/binary", json);
    	addFormField(dos, "onDuplicate", onDuplicate, json);
	    addFormField(dos, "description", "This file was uploaded from FlowJo Desktop", json);
	    addFormField(dos, "flowChunkNumber", ("" + chunkId), json); 
	    addFormField(dos, "flowChunkSize", Long.toString(chunkSize), json);
	    addFormField(dos, "flowCurrentChunkSize", Long.toString(currentChunkSize), json); 
	    addFormField(dos, "flowTotalSize", Long.toString(fileSize), json);
	    addFormField(dos, "flowIdentifier", flowIdentifier, json);
	    addFormField(dos, "flowRelativePath", envoyRelativePath, json);
	    addFormField(dos, "flowFilename", filename, json);
	    addFormField(dos, "flowTotalChunks", ("" + numChunks), json);	
 	    return json;
    }
    
    /**
     * Each part has a Content-Disposition header, a blank line, the UTF-8 value and a boundary
     * line. Because each part ends with a boundary, the caller writes only one opening boundary
     * before the first field.
     */
    private void addFormField(DataOutputStream dos, String fieldName, String fieldValue, JSONObject json) throws IOException {
		dos.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"" + lineEnd);
		dos.writeBytes(lineEnd);
        // writeBytes keeps only the low byte of each char, so the value is encoded as UTF-8 here
        // to keep non-ASCII paths and names intact. The header lines around it are ASCII only.
        dos.write(fieldValue.getBytes("UTF-8"));
        dos.writeBytes(lineEnd);
        dos.writeBytes("--" + boundary + lineEnd);
        try {
        	// A failure to copy the field into the debug JSON is ignored, because the multipart
        	// bytes were already written.
        	json.put(fieldName, fieldValue); } catch (Exception e) {}
        if (debug) {
			System.out.println("Content-Disposition: form-data; name=\"" + fieldName + "\"");
			System.out.println();
			System.out.println(fieldValue);
			System.out.println("--" + boundary);
		}
    }
    
    /**
     * Used after an unexpected PUT status to print the server's error body. When getErrorStream
     * returns null, the reader constructor throws and only the URL is logged.
     */
    private void debugErrorResponse(HttpsURLConnection con) {
        String str = "";
        String inputLine;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getErrorStream()))) {
			while ((inputLine = in.readLine()) != null) {
				str += inputLine;
			}
			System.out.println("Error during upload: ErrorStream: \n" + str);
		} catch (Exception e) {
			System.out.println("Error checking error stream for URL: " + con.getURL());
		}
	}
    
    private void writeHeaders(HttpsURLConnection con){
		con.setRequestProperty("Connection", "Keep-Alive");
		// The body is streamed with chunked transfer encoding in blocks of chunkSize bytes, so its
		// total length does not need to be known in advance.
		con.setChunkedStreamingMode(chunkSize);
		con.setRequestProperty("Authorization", ("Bearer " + getJWT()));
		con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
    }
    
    /**
     * allowMethods attempts to allow the use of the PATCH HTTP method in java.
     * If succesful, then 'usePatchOverride' = false and the method 'PATCH should be
     * used. If unsuccessful, then 'usePatchOverride' = true and the current 
     * 'POST' HTTP methods will attempt to overide using a header.
     * @param methods list of methods to add - should be a standard method ("GET", "POST", etc.) 
     * otherwise results are not guaranteed.
     */
    private static boolean allowMethodsExecuted = false;
    /**
     * When set, sendUploadPATCH sends POST with an X-HTTP-Method-Override header instead of a real
     * PATCH. It is set only when allowMethods fails, and it applies to all instances.
     */
    private static boolean usePatchOverride = false;
    
    /**
     * The flag is set before the attempt, so a failure is never retried and the override choice
     * stays fixed for the life of the JVM.
     */
    private static void allowMethods(String... methods) {
    	if (allowMethodsExecuted)
    		return;
        allowMethodsExecuted = true;
        String javaVersion = System.getProperty("java.version");
        try {
            Field methodsField = HttpURLConnection.class.getDeclaredField("methods");
            try { // java 1.9 and later
            	// This first path clears the final modifier through a VarHandle on Field's
            	// "modifiers" field. Any failure here falls back to the older reflective setInt
            	// path.
            	MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(Field.class, MethodHandles.lookup());
            	VarHandle modifiersField = lookup.findVarHandle(Field.class, "modifiers", int.class);
            	modifiersField.set(methodsField, (methodsField.getModifiers() & ~ Modifier.FINAL));
            } catch (Throwable ex) { // java 1.8 and earlier
            	System.out.println("BDRC_ChunkedUploader.trying 1.8 method");
		        Field modifiersField = Field.class.getDeclaredField("modifiers");
		        modifiersField.setAccessible(true);
	            modifiersField.setInt(methodsField, methodsField.getModifiers() & ~ Modifier.FINAL);
			}      
            methodsField.setAccessible(true);
            
            // The static array of allowed methods is replaced by the union of old and new methods.
            // LinkedHashSet keeps the original order and drops duplicates, so PATCH is never added
            // twice.
            String[] oldMethods = (String[]) methodsField.get(null);
            Set<String> methodsSet = new LinkedHashSet<>(Arrays.asList(oldMethods));
            methodsSet.addAll(Arrays.asList(methods));
            String[] newMethods = methodsSet.toArray(new String[0]);
            methodsField.set(null/*static field*/, newMethods); 
        } catch (Throwable e) {
        	// Any failure anywhere in the reflection, including in the fallback path, switches
        	// every later PATCH call to the POST override.
        	usePatchOverride = true;
        	System.out.println("BDRC_ChunkedUploader.allowMethods not set" + 
        			"\njava.version=" + javaVersion);
            e.printStackTrace();
        }
    }
}
