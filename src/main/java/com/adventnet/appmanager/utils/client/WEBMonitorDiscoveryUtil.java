/*
 * Sets up companion monitors (SSL certificate, DNS, webpage analyzer, brand reputation and
 * content) for a given web URL and reports their progress through a JSON status file.
 * discoverMonitors parses the URL into shared host, port and display-name fields, seeds
 * discoveryResponse with an in_progress entry per requested type, writes the file once, then
 * submits one discover task per type to a five-thread pool. Each task either builds a Properties
 * set and hands it to addConfMonitors, which replays it as a mock POST into the monitor creation
 * action, or reports a failed precondition through updateDCError. Both paths end in the
 * synchronized updateWebMonitorDiscoveryStatus, which merges the outcome into discoveryResponse
 * and rewrites the whole file. Two static checks apply global and licence-usage limits.
 */
package com.adventnet.appmanager.utils.client;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.FreeEditionDetails;
import com.adventnet.appmanager.struts.actions.NewMonitorConf;
import com.adventnet.appmanager.struts.form.AMActionForm;
import com.adventnet.appmanager.util.AMSecurityUtil;
import com.adventnet.appmanager.util.AppManagerUtil;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.appmanager.util.MathUtil;
import com.calvodex.appmanager.plugin.PluginUtil;
import com.calvodex.appmanager.util.WPAUtil;
import com.me.apm.server.audit.AuditUtil;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.mock.MockHttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.NSRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

public class WEBMonitorDiscoveryUtil {
	/**
	 * Set by discoverMonitors before any task is submitted, then only read by the worker tasks.
	 */
	private int port;
	private String displayname;
	private String url;
	private String host;
	private String discoveryStatusFilePath;
	/**
	 * Shared by all worker threads; its keys are the monitor type codes, and entries are changed
	 * only inside the synchronized updateWebMonitorDiscoveryStatus once tasks are running.
	 */
	private JSONObject discoveryResponse = new JSONObject();

	/**
	 * Starts from the global stop flag; if a licence lookup throws, the value computed so far is
	 * returned, so a failure with the flag off still allows discovery.
	 */
	public static boolean isWebMonitorDiscoveryAllowed() {
		boolean discover = !DBUtil.getGlobalConfigValueasBoolean("am.url.advanced.monitor.stop.discovery");

		try {
			if (discover) {
				if (PluginUtil.isPlugin() && PluginUtil.isOPMPlusElBasedLic()) {
					ArrayList<Integer> counts = PluginUtil.getConsumedCountDetailsInSAMCategory(Constants.SAM_BUNDLE_CATEGORIES.OPMPLUS_IS.toString());

					// Index 0 of the count list is not read; indexes 1 to 4 hold the values named
					// here.
					int usedMaxCountInAPM = counts.get(1);
					int usedCategoryCount = counts.get(2);
					int maxLicenseCount = counts.get(3);
					int elementUsedCount = counts.get(4);
					// Allowed while element usage is at most 95% of the licence, or category usage
					// is at most 95% of the APM maximum; e.g. 96 of 100 elements fails the first
					// test, but 50 of 100 in the category still allows discovery.
					discover = !(MathUtil.calculatePercentage(elementUsedCount, maxLicenseCount) > 95.00) || (MathUtil.calculatePercentageInt(usedCategoryCount, usedMaxCountInAPM) <= 95);
				} else {
					int maxCount = FreeEditionDetails.getFreeEditionDetails().getNumberOfMonitorsPermitted();
					int usedCount = Constants.getNoofMonitors_withoutnatives();
					// For example, 95 used of 100 permitted gives 95% and is allowed, while 96 of
					// 100 is refused.
					discover = MathUtil.calculatePercentageInt(usedCount, maxCount) <= 95;
				}
			}

		} catch (Exception e) {
			AMLog.debug("WEBMonitorDiscoveryUtil :: isWebMonitorDiscoveryAllowed() :: Exception occurred! :: Message :: "+e.getMessage());
		}
		return discover;
	}

	/**
	 * True only on a non-admin server with the add-on present and fewer than 30 WebpageAnalyzer
	 * monitors; any exception, such as a non-numeric count, leaves it false.
	 */
	public static boolean isWPADiscoveryAllowed() {		
		boolean discover = false;
		try {
			if (!EnterpriseUtil.isAdminServer() && WPAUtil.checkForAddon() && (Integer.parseInt(DBUtil.getArgsTableMonitorsCount("WebpageAnalyzer", "")) < 30)) {
				discover = true;
			}
		} catch (Exception e) {
			AMLog.debug("WEBMonitorDiscoveryUtil :: isWPADiscoveryAllowed() :: Exception occurred! :: Message :: "+e.getMessage());
		}
		return discover;
	}

	/**
	 * Returns as soon as the tasks are queued; results arrive later through the status file, not
	 * through this call.
	 */
	public void discoverMonitors(Properties props) {
		try {
			if (StringUtils.isEmpty(props.getProperty("url"))) {
				AMLog.debug("WEBMonitorDiscoveryUtil :: discoverMonitors() :: URL not found!");		
				return;
			}
			
			String resourceid = props.getProperty("resourceid");
			// The resource id names the status file, so each source resource has its own file.
			String statusFile = resourceid + "_discoverystatus.js";
			discoveryStatusFilePath = System.getProperty("webnms.rootdir") + File.separator + "discovery" + File.separator + "URL" + File.separator + statusFile;
			File file = AMSecurityUtil.getSecureFile(AMSecurityUtil.AMFolders.URL_DISCOVERY_FOLDER,discoveryStatusFilePath,true);
			// The file must exist, because updateWebMonitorDiscoveryStatus writes only to an
			// existing file.
			file.getParentFile().mkdirs();
			file.createNewFile();
			url = props.getProperty("url");
			int defaultPort = (url.startsWith("https")) ? 443 : 80;
			URL urlObj = new URL(url);
			host = urlObj.getHost();
			port = ((urlObj.getPort() != -1)?urlObj.getPort():defaultPort);
			displayname = props.getProperty("displayname", host);
			String[] advancedMonitors = {"ssl","dns","wpa","brm","wcm"};
			// The override must be stored as a String[] object; any other value throws here and
			// the outer catch ends discovery before the file is seeded.
			if (props.get("monitorsToDiscover") != null) {
				advancedMonitors = (String[]) props.get("monitorsToDiscover");
			}
			// Each requested type needs an entry here, since updateWebMonitorDiscoveryStatus looks
			// the type up and casts it without a null check.
			for (String monitorType : advancedMonitors) {
				JSONObject monStatus = new JSONObject();
				monStatus.put("status", "in_progress");
				monStatus.put("montype", getMonitorTypeName(monitorType));
				this.discoveryResponse.put(monitorType, monStatus);
			}
			
			// A null argument writes the initial all in_progress snapshot without changing any
			// entry.
			updateWebMonitorDiscoveryStatus(null);
			// Five threads match the five default types; a type code not in the switch gets no
			// task and its entry stays in_progress.
			ExecutorService executor = Executors.newFixedThreadPool(5);
			try {
				for (String monitorType : advancedMonitors) {
					switch(monitorType) {
						case "ssl": {
							executor.submit(() -> {
								discoverSSLMonitor();
							});
							break;
						}
						case "brm": {
							executor.submit(() -> {
								discoverBRMMonitor();
							});
							break;
						}
						case "wcm": {
							executor.submit(() -> {
								discoverWCMMonitor();
							});
							break;
						}
						case "wpa": {
							executor.submit(() -> {
								discoverWPAMonitor();
							});
							break;
						}
						case "dns": {
							executor.submit(() -> {
								discoverDNSMonitor();
							});
							break;
						}
					}
				}
			} catch (Exception ex) {
				 AMLog.debug("WEBMonitorDiscoveryUtil :: discoverMonitors() :: Exception occurred while discovering monitor :: Message :: "+ex.getMessage());
			} finally {
				// Shutdown stops new submissions but does not wait, so queued tasks keep running
				// after this method returns.
				executor.shutdown();
			}
		} catch (Exception e) {
			AMLog.debug("WEBMonitorDiscoveryUtil :: discoverMonitors() :: Advanced web monitor discovery failed! :: Message :: "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Unknown codes map to an empty display name.
	 */
	private String getMonitorTypeName(String type) {
		if ("ssl".equals(type)) {
			return FormatUtil.getString("am.webclient.sslcert.sslcert");
		} else if ("brm".equals(type)) {
			return FormatUtil.getString("Brand Reputation");
		} else if ("wcm".equals(type)) {
			return FormatUtil.getString("Website Content Monitor");
		} else if ("wpa".equals(type)) {
			return FormatUtil.getString("Webpage Analyzer");
		} else if ("dns".equals(type)) {
			return FormatUtil.getString("DNS Monitor");
		} else {
			return "";
		}
	}

	/**
	 * montype selects the monitor kind in the creation action; each caller also adds "type", which
	 * is the discoveryResponse key its result is filed under.
	 */
	private Properties getDefaultProps(String monType) {
		Properties props = new Properties();
		props.setProperty("montype", monType);
		props.setProperty("displayname", this.displayname);
		return props;
	}

	private void discoverSSLMonitor() {
		try {
			// A certificate monitor applies only to https URLs; plain http is reported as a
			// failure without calling the creation action.
			if (url.startsWith("https")) {
				Properties props = getDefaultProps("SSLCertificateMonitor");
				props.setProperty("type", "ssl");
				props.setProperty("domain", host);
				props.setProperty("port", String.valueOf(port));
				props.setProperty("protocol", "Auto");
				props.setProperty("isProxyNeeded", "false");
				props.setProperty("ignoreHostNameError", "true");
				props.setProperty("monitorLeafCertOnly", "true");
				props.setProperty("Timeout", "30");
				props.setProperty("pollinterval", "30");
				addConfMonitors(props);
			} else {
				updateDCError("ssl",FormatUtil.getString("am.webclient.certificate.httpsURL.message"));
			}
		} catch (Exception e) {
			updateDCError("ssl",FormatUtil.getString("discovery.network.failed"));
			AMLog.debug("WEBMonitorDiscoveryUtil :: discoverSSLMonitor() :: Exception occurred while discovering SSL monitor :: Message :: "+e.getMessage());
		}
	}
	
	private void discoverBRMMonitor() {
		try {
				Properties props = getDefaultProps("BrandReputation");
				props.setProperty("type", "brm");
				props.setProperty("pollinterval", "1440");
				JSONArray brmURLs = new JSONArray();
				JSONObject urlDetails = new JSONObject();
				urlDetails.put("displayname", host);
				urlDetails.put("href", url);
				brmURLs.put(urlDetails);
				// The BRM action takes its URL list as a JSON array string; here it holds one
				// entry for the monitored URL.
				props.put("BRMUrls", brmURLs.toString());
				addConfMonitors(props);
		} catch (Exception e) {
			updateDCError("brm",FormatUtil.getString("discovery.network.failed"));
			AMLog.debug("WEBMonitorDiscoveryUtil :: discoverBRMMonitor :: Exception occurred while discovering BRM monitor :: Message :: "+e.getMessage());
		}
	}
	
	private void discoverWCMMonitor() {
		try {
			Properties props = getDefaultProps("WebsiteDefacementMonitor");
			props.setProperty("type", "wcm");
			props.setProperty("pollinterval", "30");
			props.put("DomainURL", url);
			props.put("AutoOverwrite", "false");
			props.put("UserName", "");
			props.put("Password", "");
			JSONArray listOfURLs = new JSONArray();
			JSONObject urlDetails = new JSONObject();
			urlDetails.put("displayname", host);
			urlDetails.put("href", url);
			// One child page, the URL itself, is selected, with script and text thresholds both
			// set to 90.
			urlDetails.put("selectedChild", true);
			urlDetails.put("scriptPercent", "90");
			urlDetails.put("textPercent", "90");
			listOfURLs.put(urlDetails);
			props.put("childNodesForWDM", listOfURLs.toString());
			addConfMonitors(props);
		} catch (Exception e) {
			updateDCError("wcm",FormatUtil.getString("discovery.network.failed"));
			AMLog.debug("WEBMonitorDiscoveryUtil :: discoverWCMMonitor :: Exception occurred while discovering WCM monitor :: Message :: "+e.getMessage());
		}
	}
	
	private void discoverWPAMonitor() {
		try {
			// The add-on is checked again here, as the caller may request wpa without consulting
			// isWPADiscoveryAllowed.
			if (WPAUtil.checkForAddon()) {
				Properties props = getDefaultProps("WebpageAnalyzer");
				props.setProperty("type", "wpa");
				props.setProperty("webpageURL", url);
				props.setProperty("pageLoadTimeout", "30");
				props.setProperty("timeToWaitForAjax", "5");
				props.setProperty("Method", "GET");
				props.setProperty("payLoad", "");
				props.setProperty("customHeaders", "");
				props.setProperty("UserName", "");
				props.setProperty("Password", "");
				props.setProperty("blockDomains", "");
				props.setProperty("ContentCheck", "false");
				props.setProperty("enableSSLMonitoring", "false");
				props.setProperty("pollinterval", "30");
				addConfMonitors(props);
			} else {
				updateDCError("wpa",FormatUtil.getString("am.webclient.wpa.checkForAddons"));
			}
		} catch (Exception e) {
			updateDCError("wpa",FormatUtil.getString("discovery.network.failed"));
			AMLog.debug("WEBMonitorDiscoveryUtil :: discoverWPAMonitor :: Exception occurred while discovering WPA monitor :: Message :: "+e.getMessage());
		}
	}
	
	private void discoverDNSMonitor() {
		try {
			SimpleResolver resolver = new SimpleResolver();
			// dnsjava reads this value in seconds.
			resolver.setTimeout(30);
			// Asks for the NS records of the host itself; a name with no NS records of its own,
			// such as many subdomains, does not succeed and is reported as a failure.
			Lookup lookup = new Lookup(host, Type.NS);
			lookup.setResolver(resolver);
			 
	        lookup.run();
	        if(lookup.getResult() == Lookup.SUCCESSFUL) {
	            Record[] record = lookup.getAnswers();
	            // Only the first answer is used: its name server becomes the server the new
	            // monitor queries, and the host becomes the name it looks up.
	            NSRecord nsRecord = (NSRecord)record[0];
                String nameServer = nsRecord.getTarget().toString();
				Properties props = getDefaultProps("DNSMonitor");
				props.setProperty("type", "dns");
				props.put("Target Address", nameServer);
				props.put("Lookup Address", host);
				// Stored as an Integer; addConfMonitors turns every value into a string with
				// String.valueOf, so non-string values are accepted.
				props.put("Timeout", 30);
				props.put("Record Type", "NS");
				props.put("Search Field", "-None-");
				props.put("Search Value", "");
				props.setProperty("pollinterval", "30");
				addConfMonitors(props);
	        } else {
	        	updateDCError("dns",FormatUtil.getString("discovery.network.failed"));
	        }

		} catch (Exception e) {
			updateDCError("dns",FormatUtil.getString("discovery.network.failed"));
			AMLog.debug("WEBMonitorDiscoveryUtil :: discoverDNSMonitor :: Exception occurred while discovering DNS monitor :: Message :: "+e.getMessage());
		}
	}	
	
	/**
	 * Every argument becomes a request parameter; the creation action signals success by setting a
	 * resourceid request attribute, which is read below.
	 */
	private void addConfMonitors(Properties args) {
		Properties toReturn = new Properties();
		toReturn.setProperty("type", args.getProperty("type"));
		try {
			AMLog.debug("WEBMonitorDiscoveryUtil :: addConfMonitors() :: Discovery called for :: " + args.getProperty("montype"));
			MockHttpServletRequest MSreq = new MockHttpServletRequest();
			MSreq.setMethod("POST");
			MSreq.setContentType("text/xml; charset=UTF-8");
			MSreq.addParameter("systemDiscovery", "true");
			args.entrySet().forEach(entry -> MSreq.addParameter(String.valueOf(entry.getKey()), String.valueOf(entry.getValue())));
			new NewMonitorConf().createMonitor(null, new AMActionForm(), MSreq, null);
			if (MSreq.getAttribute("resourceid") != null) {
				String resourceID = String.valueOf(MSreq.getAttribute("resourceid"));
				toReturn.put("status", "success");
				toReturn.put("resourceid",resourceID);
				// On success the addition is recorded in the audit trail and the monitor-addition
				// log as a system operation.
				new AuditUtil().addChangestoAudit(182, Long.valueOf(resourceID), "am.webclient.autodiscovery.auditmessage", new String[] {" " + this.displayname + " (" + args.getProperty("montype") + ", " + resourceID + ")" }, System.currentTimeMillis(), "-", "-");
				AppManagerUtil.logMonitorAdditon(resourceID, "System Operation");
			} else {
				toReturn.put("status", "failure");
				ArrayList error_array = (ArrayList) MSreq.getAttribute("discoverystatus");
				// The error text is taken from element 2 only when element 1 reads "Failed";
				// otherwise the entry is marked failure with no error text.
				if (error_array.get(1).equals("Failed")) {
					toReturn.put("error", error_array.get(2).toString());
				}
			}
		} catch (Exception e) {
			toReturn.put("status", "failure");
			toReturn.put("error", FormatUtil.getString("webclient.tpi.slack.generr"));
			AMLog.debug("WEBMonitorDiscoveryUtil :: addConfMonitors() :: Exception occurred while adding monitor :: Message :: "+e.getMessage());
			e.printStackTrace();
		}
		// Runs after success, failure and exceptions alike, so the type's entry always leaves
		// in_progress.
		updateWebMonitorDiscoveryStatus(toReturn);
	}

	/**
	 * Records a failure for a type whose preconditions were not met, without calling the creation
	 * action.
	 */
	private void updateDCError(String type, String errMsg) {
		Properties errResponse = new Properties();
		errResponse.setProperty("type", type);
		errResponse.setProperty("status", "failure");
		errResponse.setProperty("error", errMsg);
		updateWebMonitorDiscoveryStatus(errResponse);
	}

	/**
	 * Synchronized because up to five tasks report at once; the entry update and the file rewrite
	 * happen together, so the file always holds a full snapshot.
	 */
	private synchronized void  updateWebMonitorDiscoveryStatus(Properties addMonitorStatus) {
		FileWriter fw = null;
		try {
			if (addMonitorStatus != null) {
				JSONObject monData = (JSONObject) discoveryResponse.get(addMonitorStatus.getProperty("type"));
				monData.put("status", addMonitorStatus.getProperty("status"));
				// A success stores the new resource id; any other status stores the error text.
				if ("success".equals(addMonitorStatus.getProperty("status"))) {
					monData.put("resourceid",addMonitorStatus.getProperty("resourceid"));
				} else {
					monData.put("error",addMonitorStatus.getProperty("error"));
				}

			}
	           
			File statusFile = AMSecurityUtil.getSecureFile(AMSecurityUtil.AMFolders.URL_DISCOVERY_FOLDER,discoveryStatusFilePath,true);

			if (statusFile.exists()) {
				// Opened with append false, so each call replaces the file with the complete
				// current JSON.
				fw = new FileWriter(statusFile, false);
				fw.write(discoveryResponse.toString());
				fw.flush();
			}
		} catch (Exception e) {
			AMLog.debug("WEBMonitorDiscoveryUtil :: updateWebMonitorDiscoveryStatus:: Something went wrong :: " + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if (fw != null) {
					fw.close();
				}
			} catch (Exception e) {
				AMLog.debug("WEBMonitorDiscoveryUtil :: updateWebMonitorDiscoveryStatus :: Something went wrong closing writer :: " + e.getMessage());
				e.printStackTrace();
			}
		}

	}
}
