/*
 * main starts the server and blocks until Jetty stops. start first fixes webnms.rootdir, then runs
 * the bundled schema and seeds the admin user, so every table exists before any request arrives.
 * Only then are the Jersey resources registered, the API key filter placed in front of /api/v3,
 * the other servlets mounted and Jetty started on am.webserver.port.
 */
package com.adventnet.appmanager.server.framework;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.serveragent.factory.AgentRequestFactoryImpl;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.calvodex.apminsight.apm.addmonitor.APMInsightAddMonitorUtil;
import com.calvodex.apminsight.apm.client.api.v3.controller.APMInsightController;
import com.calvodex.apminsight.apm.client.api.v3.controller.APMInsightMoAddStatusServlet;
import com.me.apm.customfield.api.v3.controller.APMCustomFieldsController;
import com.me.apm.dashboard.client.api.v3.controller.DashboardController;
import com.me.apm.rbm.api.v3.controller.RBMController;
import com.me.apm.common.api.v3.controller.APMAgentsController;
import com.site24x7.plus.client.api.handler.ServerAgentServlet;
import com.me.apm.reporting.client.api.v3.controller.APMReportsController;
import com.me.apm.reporting.client.api.v3.controller.QueryReportController;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Statement;
import java.util.EnumSet;
import java.util.Properties;

import javax.servlet.DispatcherType;
import javax.servlet.MultipartConfigElement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.filter.RolesAllowedDynamicFeature;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * Starts the server: settings, database schema, then Jetty with the REST API under /api/v3.
 */
public class AMServer {

	public static void main(String[] args) throws Exception {
		start().join();
	}

	public static Server start() throws Exception {
		// Defaults to the working directory; the same value later becomes the static resource
		// base.
		if (System.getProperty("webnms.rootdir") == null) {
			System.setProperty("webnms.rootdir", System.getProperty("user.dir"));
		}
		Properties props = EnterpriseUtil.getAMServerProperties();
		applySchema(props);

		ResourceConfig api = new ResourceConfig();
		api.register(JacksonFeature.class);
		// Makes Jersey enforce @RolesAllowed through the request's isUserInRole, which
		// APMAuthFilter's wrapper answers from the AM_USERS role.
		api.register(RolesAllowedDynamicFeature.class);
		api.register(APMAPIExceptionMapper.class);
		api.register(APMCustomFieldsController.class);
		api.register(DashboardController.class);
		api.register(RBMController.class);
		api.register(APMInsightController.class);
		api.register(APMReportsController.class);
		api.register(QueryReportController.class);
		api.register(APMAgentsController.class);

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		context.setContextPath("/");
		// The key check applies only to REQUEST dispatches whose path is under /api/v3.
		context.addFilter(new FilterHolder(new APMAuthFilter()), "/api/v3/*", EnumSet.of(DispatcherType.REQUEST));
		ServletHolder apiHolder = new ServletHolder(new ServletContainer(api));
		// A multipart config lets the container parse multipart bodies, so the filter's
		// getParameterMap can read form fields; parts are stored in the system temp directory.
		apiHolder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
		context.addServlet(apiHolder, "/api/v3/*");
		context.addServlet(new ServletHolder(new APMInsightMoAddStatusServlet()), APMInsightAddMonitorUtil.STATUS_SERVLET_PATH);
		context.setResourceBase(System.getProperty("webnms.rootdir"));
		context.setInitParameter("org.eclipse.jetty.servlet.Default.dirAllowed", "false");
		context.addServlet(DefaultServlet.class, "/resources/*");
		context.addServlet(new ServletHolder(new ServerAgentServlet(new AgentRequestFactoryImpl())), "/serveragent/*");

		// A missing am.webserver.port makes parseInt fail, and start throws before binding.
		Server server = new Server(Integer.parseInt(props.getProperty("am.webserver.port")));
		server.setHandler(context);
		// start returns once the server is running; main's join keeps the JVM waiting on it.
		server.start();
		AMLog.info("AMServer :: started on port " + props.getProperty("am.webserver.port"));
		return server;
	}

	private static void applySchema(Properties props) throws Exception {
		String schema;
		try (InputStream in = AMServer.class.getResourceAsStream("/schema.sql")) {
			schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		try (Statement stmt = AMConnectionPool.getConnection().createStatement()) {
			// Statements split at a semicolon followed by optional whitespace and a newline, so
			// each must end its line with ';': "CREATE TABLE a (x INT);\nCREATE TABLE b (y INT)"
			// gives two. The script runs on every start, so its statements must tolerate objects
			// that already exist.
			for (String sql : schema.split(";\\s*\n")) {
				// Blank pieces, such as what follows the final semicolon, are skipped.
				if (!sql.isBlank()) {
					stmt.execute(sql);
				}
			}
		}
		// Upserts user 1 as ADMIN with the key from am.admin.apikey, so a changed property takes
		// effect at the next start.
		AMConnectionPool.executeUpdate("INSERT INTO AM_USERS (USERID, USERNAME, ROLE, APIKEY) VALUES (1, 'admin', 'ADMIN', ?) ON CONFLICT (USERID) DO UPDATE SET APIKEY = EXCLUDED.APIKEY", props.getProperty("am.admin.apikey"));
	}
}
