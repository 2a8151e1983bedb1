package com.telralia.server;

import com.telralia.util.BDRC_Utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * When the BDRC browser UI runs, it can be connected to the web server. This
 * class acts as a server for requests from the UI.
 *
 */
public class BDRC_Server {

	protected static final int DEFAULT_PORT = 29677;

	protected boolean debug = true; // prints debug messages

	protected boolean showRequest = true; // print the request from the UI
	protected boolean showResponse = true; // print the response from this
											// server
	protected boolean showShortResponse = true; // if true, the response printed
												// to the console will not
												// include the "bdrc"
												// information,
												// which can be quite long

	protected boolean doExit = false; // if true, this server will exit

	protected BDRC_RequestHandler requestHandler;

	public BDRC_Server() {
		requestHandler = new BDRC_RequestHandler();
	}

	/**
	 * Process a request string from the UI. This typically comes from a web
	 * browser.
	 *
	 * @param requestStr - JSON information from the UI
	 * @return - a JSON response string
	 */
	protected String processRequest(String requestStr) {
		// "{}" is returned only when the request cannot be parsed or has no intent. Control
		// intents return an empty string.
		String result = "{}";
		try {
			JSONObject request = new JSONObject(requestStr);
			// getString throws when intent is absent; the catch below then leaves "{}" as the
			// result.
			String intent = request.getString("intent");
			if (debug) {
				System.out.println("BDRC_SocketServer.processRequest intent: " + intent);
			}
			switch (intent) {
			case "exit":
				doExit = true;
				return "";
			case "toggleDebug":
				debug = !debug;
				return "";
			case "toggleShowRequest":
				showRequest = !showRequest;
				return "";
			case "toggleShowResponse":
				showResponse = !showResponse;
				return "";
			case "toggleShowShortResponse":
				showShortResponse = !showShortResponse;
				return "";
			default:
				// handle the request more generally
				JSONObject response = requestHandler.handleRequest(request);
				// The response is serialized here, before "bdrc" is removed for console output, so
				// the short-response option affects only what is printed.
				result = (response == null ? "" : response.toString());

				if (showRequest) {
					// The request is printed after handling, so a login request shows the masked
					// password.
					outputJSONString(request, "Request");
				}
				if (response != null && showResponse) {
					if (showShortResponse) {
						response.remove("bdrc");
					}
					outputJSONString(response, "Response");
				}
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Output a JSON object to the console.
	 *
	 * @param json - object to be output
	 * @param header - a string label for the info in the JSON object
	 */
	protected void outputJSONString(JSONObject json, String header) {
		System.out.println("========================================================");
		System.out.println(header);
		System.out.println();
		System.out.println(BDRC_Utility.prettyprintJson(json));
	}

}
