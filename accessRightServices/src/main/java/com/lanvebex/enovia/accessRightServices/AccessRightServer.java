package com.lanvebex.enovia.accessRightServices;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * Hosts ENOAccessRightRestService in Jersey on Jetty, on localhost, as a servlet container does.
 * The port is the first argument (8080 when absent; 0 takes a free one).
 */
public class AccessRightServer {

	/**
	 * Binds to localhost only. Returns the started server, which the caller must stop.
	 */
	public static Server start(int port) throws Exception {
		Server server = new Server(new java.net.InetSocketAddress("localhost", port));
		ServletContextHandler handler = new ServletContextHandler();
		handler.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig(ENOAccessRightRestService.class))), "/*");
		server.setHandler(handler);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		// A non-numeric argument throws NumberFormatException before starting.
		Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Serving /ar on " + server.getURI());
		// Blocks until the server stops.
		server.join();
	}
}
