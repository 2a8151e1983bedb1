package com.telralia.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Starts the request server: listens on loopback, reads one JSON request per line from each
 * connection and writes the answer as one line, until a request has the intent "exit".
 */
public class BDRC_SocketServer extends BDRC_Server {

	public static void main(String[] args) throws IOException {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		// Bound to loopback only, with a backlog of 50. A bad port argument throws
		// NumberFormatException before anything listens.
		new BDRC_SocketServer().serve(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
	}

	public void serve(ServerSocket serverSocket) throws IOException {
		try (ServerSocket listener = serverSocket) {
			// Connections are served one after another; a second client waits in the backlog until
			// the current one closes.
			while (!doExit) {
				try (Socket socket = listener.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
						PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
					String line;
					// doExit is checked before each read. After an exit request this connection
					// ends, the outer loop stops and the listener is closed.
					while (!doExit && (line = in.readLine()) != null) {
						out.println(processRequest(line));
					}
				}
			}
		}
	}
}
