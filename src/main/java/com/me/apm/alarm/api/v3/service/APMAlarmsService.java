/*
 * Handles the alarm API's listing, action and export requests. Each public entry point validates
 * its request DTO first, then hands off to APMAlarmDao and turns the DAO result into an
 * APMAPIResponseDTO or an APMAPIException. Validation failures become BAD_REQUEST exceptions with
 * localized messages. Unexpected errors inside the validators become INTERNAL_SERVER_ERROR. Alarm
 * history export works per entity through APMAlarmService, reusing its report builder and
 * exporter. The DAO instance is the only field.
 */
package com.me.apm.alarm.api.v3.service;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.me.apm.alarm.api.v3.dao.APMAlarmDao;
import com.me.apm.alarm.api.v3.model.AlarmsActionRequestDTO;
import com.me.apm.alarm.api.v3.model.DiagnosticsAlertActionRequestDTO;
import com.me.apm.alarm.api.v3.model.ListAlarmsRequestDTO;
import com.me.apm.common.api.request.APMPaginationRequestDTO;
import com.me.apm.common.api.response.APMAPIErrorCodesImpl;
import com.me.apm.common.api.response.APMAPIResponseDTO;
import com.me.apm.common.api.utils.APMAPIException;
import com.me.apm.usermanagement.api.v3.model.APMUser;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

public class APMAlarmsService {

	private APMAlarmDao alarmDao = new APMAlarmDao();

	/**
	 * Enforces which list filters may be combined. monitorName and resourceId must each stand
	 * alone. monitorGroup and monitorGroupId exclude each other, monitor filters and custom
	 * fields, but still allow type, category and the only-monitors flags. The remaining checks are
	 * pairwise, plus an all-or-nothing rule for custom fields and start before end.
	 */
	public void validateFilters(ListAlarmsRequestDTO params) throws APMAPIException {
		try {
			boolean customFieldParamsPresent = params.getCustomFieldName() != null || params.getCustomFieldValue() != null || params.getCustomFieldType() != null;
			boolean typeOrCategoryParamsPresent = params.getMonitorType() != null || params.getCategory() != null;
			boolean groupParamsPresent = params.getMonitorGroup() != null || params.getMonitorGroupId() != null;
			boolean monitorFilterParamsPresent = params.getResourceId() != null || params.getMonitorName() != null;
			boolean onlyMonitorsOrMonitorGroupsPresent = params.isOnlyMonitorGroups() || params.isOnlyMonitors();

			if (params.getMonitorName() != null && (groupParamsPresent || params.getResourceId() != null || customFieldParamsPresent || typeOrCategoryParamsPresent || onlyMonitorsOrMonitorGroupsPresent)) {
				String errorMessage = FormatUtil.getString("am.alarms.v3.monitorname.validation.error");
				throw new APMAPIException(Response.Status.BAD_REQUEST, "INVALID_REQUEST_PARAMS", errorMessage);
			}
			if (params.getResourceId() != null && (groupParamsPresent || params.getMonitorName() != null || customFieldParamsPresent || typeOrCategoryParamsPresent || onlyMonitorsOrMonitorGroupsPresent)) {
				String errorMessage = FormatUtil.getString("am.alarms.v3.resourceid.validation.error");
				throw new APMAPIException(Response.Status.BAD_REQUEST, "INVALID_REQUEST_PARAMS", errorMessage);
			}
			if (params.getMonitorGroup() != null && (monitorFilterParamsPresent || params.getMonitorGroupId() != null || customFieldParamsPresent)) {
				String errorMessage = FormatUtil.getString("am.alarms.v3.groupname.validation.error");
				throw new APMAPIException(Response.Status.BAD_REQUEST, "INVALID_REQUEST_PARAMS", errorMessage);
			}
			if (params.getMonitorGroupId() != null && (monitorFilterParamsPresent || params.getMonitorGroup() != null || customFieldParamsPresent)) {
				String errorMessage = FormatUtil.getString("am.alarms.v3.groupid.validation.error");
				throw new APMAPIException(Response.Status.BAD_REQUEST, "INVALID_REQUEST_PARAMS", errorMessage);
			}
			if (params.getMonitorType() != null && params.getCategory() != null) {
				String errorMessage = FormatUtil.getString("am.alarms.v3.monitortype.validation.error");
				throw new APMAPIException(Response.Status.BAD_REQUEST, "INVALID_REQUEST_PARAMS", errorMessage);
			}
			if (params.getDuration() != null && (params.getStartTime() != null || params.getEndTime() != null)) {
				String errorMessage = FormatUtil.getString("am.alarms.v3.duration.validation.error");
				throw new APMAPIException(Response.Status.BAD_REQUEST, "INVALID_REQUEST_PARAMS", errorMessage);
			}
			if (params.isOnlyMonitors() && params.isOnlyMonitorGroups()) {
				String errorMessage = FormatUtil.getString("am.alarms.v3.onlymonitors.validation.error");
				throw new APMAPIException(Response.Status.BAD_REQUEST, "INVALID_REQUEST_PARAMS", errorMessage);
			}
			if (params.getAttributeId() != null && params.getAttributeType() != null) {
				String errorMessage = FormatUtil.getString("am.alarms.v3.onlymonitorgroups.validation.error");
				throw new APMAPIException(Response.Status.BAD_REQUEST, "INVALID_REQUEST_PARAMS", errorMessage);
			}
			// Custom field filters are all-or-nothing: if any of name, value or type is set, all
			// three must be set.
			if (customFieldParamsPresent && (params.getCustomFieldName() == null || params.getCustomFieldValue() == null || params.getCustomFieldType() == null)) {
				String errorMessage = FormatUtil.getString("am.alarms.v3.customfield.validation.error");
				throw new APMAPIException(Response.Status.BAD_REQUEST, "INVALID_REQUEST_PARAMS", errorMessage);
			}
			// Equal start and end times are rejected as well as reversed ones; the check runs only
			// when both are given.
			if (params.getStartTime() != null && params.getEndTime() != null && params.getStartTime() >= params.getEndTime()) {
				String errorMessage = FormatUtil.getString("am.alarms.v3.time.validation.error");
				throw new APMAPIException(Response.Status.BAD_REQUEST, "INVALID_REQUEST_PARAMS", errorMessage);
			}

		} catch (APMAPIException ex) {
			AMLog.debug("APMAlarmsService :: validateFilters() :: Error occurred :: " + ex.getMessage());
			throw ex;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_SERVER_ERROR);
		}
	}

	public APMAPIResponseDTO getAlerts(ListAlarmsRequestDTO requestParams, APMPaginationRequestDTO paginationParams, APMUser userDetails) throws APMAPIException {
		validateFilters(requestParams);
		String alertGroup = requestParams.getAlertGroup();
		// A missing alert group defaults to "Alerts", which also keeps the string switch from
		// throwing on null; any unknown group falls through to the regular alert listing.
		if (alertGroup == null) {
			alertGroup = "Alerts";
		}
		switch (alertGroup) {
		case "ConfiguredTraps":
		case "UnsolicitedTraps":
			// Both trap groups go to the same DAO call, which gets only the filters, with no
			// pagination or user scoping.
			return alarmDao.getTraps(requestParams);
		case "JMXNotifications":
			return alarmDao.getJMXNotifications(requestParams, paginationParams, userDetails);
		default:
			return alarmDao.getAlerts(requestParams, paginationParams, userDetails);
		}
	}

	public APMAPIResponseDTO performAlarmsAction(HttpServletRequest request, AlarmsActionRequestDTO requestParams, APMUser userDetails) throws APMAPIException {
		APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
		// Validation guarantees a non-empty type before it is lowercased for the DAO call and the
		// message keys.
		validateActionParams(requestParams, userDetails);
		responseDTO = alarmDao.performActionOnAlarms(requestParams.getType().toLowerCase(), requestParams.getEntity(), userDetails);
		// A null DAO message is treated as "FAILED". This has to happen first, because the
		// startsWith and equals calls below would throw on null.
		if (responseDTO.getMessage() == null) {
			responseDTO.setMessage("FAILED");
		}
		// On an admin server a message starting with "500" carries an error text after a
		// four-character prefix. For example, "500:Timeout" throws with "Timeout".
		if (EnterpriseUtil.isAdminServer() && responseDTO.getMessage().startsWith("500")) {
			String errorMessage = responseDTO.getMessage().substring(4);
			throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, "INTERNAL_SERVER_ERROR", errorMessage);
		}
		if (responseDTO.getMessage().equals("SUCCESS")) {
			responseDTO.setMessage(FormatUtil.getString("am.alarms.action.success.message", new String[]{FormatUtil.getString("am.alarms.action." + requestParams.getType().toLowerCase() + ".message")}));
		} else if (responseDTO.getMessage().equals("PARTIAL")) {
			String errorMessage = FormatUtil.getString("am.alarms.action.partial.message", new String[]{requestParams.getType().toLowerCase()});
			responseDTO.setMessage(errorMessage);
		} else if (responseDTO.getMessage().equals("FAILED")) {
			String errorMessage = FormatUtil.getString("am.alarms.action.failure.message", new String[]{requestParams.getType().toLowerCase()});
			throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, "INTERNAL_SERVER_ERROR", errorMessage);
		}
		return responseDTO;
	}

	private void validateActionParams(AlarmsActionRequestDTO params, APMUser userDetails) throws APMAPIException {
		try {
			String actiontype = params.getType();
			if (actiontype == null || "".equals(actiontype)) {
				String errorMessage = FormatUtil.getString("am.alarms.v3.action.type.missing.error");
				throw new APMAPIException(Response.Status.BAD_REQUEST, "INVALID_REQUEST_PARAMS", errorMessage);
			}
			// Clearing is refused for the USERS role, and for OPERATOR unless the allowClearAlarms
			// global setting is true. Other action types and roles skip this check.
			if ("clear".equalsIgnoreCase(actiontype) && (userDetails.getRole().equalsIgnoreCase("USERS") || (userDetails.getRole().equalsIgnoreCase("OPERATOR") && !DBUtil.getGlobalConfigValueasBoolean("allowClearAlarms")))) {
				String errorMessage = FormatUtil.getString("am.alarms.v3.action.permission.error", new String[]{actiontype});
				throw new APMAPIException(Response.Status.BAD_REQUEST, "INVALID_REQUEST_PARAMS", errorMessage);
			}
			if (params.getEntity() == null || "".equals(params.getEntity())) {
				String errorMessage = FormatUtil.getString("am.alarms.v3.action.entity.missing.error");
				throw new APMAPIException(Response.Status.BAD_REQUEST, "INVALID_REQUEST_PARAMS", errorMessage);
			}
		} catch (APMAPIException ex) {
			throw ex;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Requires a non-empty action type and alert id; any other failure during the checks becomes a
	 * 500.
	 */
	private void validateDiagnosticsAlertActionParams(DiagnosticsAlertActionRequestDTO requestParam) throws APMAPIException {
		try {
			String actiontype = requestParam.getType();
			AMLog.debug("APMAlarmsService :: validateDiagnosticsAlertActionParams() :: actiontype :: "+ actiontype +" :: alertId :: "+ requestParam.toString());
			if (actiontype == null || "".equals(actiontype)) {
				String errorMessage = FormatUtil.getString("am.alarms.v3.action.type.missing.error");
				throw new APMAPIException(Response.Status.BAD_REQUEST, "INVALID_REQUEST_PARAMS", errorMessage);
			}
			if (requestParam.getAlertId() == null || "".equals(requestParam.getAlertId())) {
				String errorMessage = FormatUtil.getString("am.alarms.v3.action.alertid.missing.error");
				throw new APMAPIException(Response.Status.BAD_REQUEST, "INVALID_REQUEST_PARAMS", errorMessage);
			}
		} catch (APMAPIException ex) {
			throw ex;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_SERVER_ERROR);
		}
	}

	public APMAPIResponseDTO getDiagnosticsAlerts() throws APMAPIException {
		APMAPIResponseDTO responsedata = new APMAPIResponseDTO();
		responsedata.setData(alarmDao.getDiagnosticsAlerts());
		return responsedata;
	}

	public APMAPIResponseDTO performDiagnosticsAlertsAction(DiagnosticsAlertActionRequestDTO requestParams, APMUser userDetails) throws APMAPIException {
		APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
		validateDiagnosticsAlertActionParams(requestParams);
		AMLog.debug("APMAlarmsService :: performDiagnosticsAlertsAction() :: actiontype :: "+requestParams.toString());
		// "savecomment" (any case) passes the comment and its id to the DAO. Every other type uses
		// the three-argument call and reports the clear success message.
		if ("savecomment".equalsIgnoreCase(requestParams.getType())) {
			responseDTO.setData(alarmDao.performActionOnDiagnosticsAlerts(requestParams.getType(), requestParams.getAlertId(), userDetails.getName(),requestParams.getId(),requestParams.getComment()));
			responseDTO.setMessage(FormatUtil.getString("am.webclient.diagnostic.annotation.success"));
		}else {
			responseDTO.setData(alarmDao.performActionOnDiagnosticsAlerts(requestParams.getType(), requestParams.getAlertId(), userDetails.getName()));
			responseDTO.setMessage(FormatUtil.getString("am.webclient.diagnostic.clear.success"));
		}
		return responseDTO;
	}

	public void exportAlarmHistory(HttpServletRequest request, HttpServletResponse httpResponse, AlarmsActionRequestDTO requestParams, APMUser userDetails) throws APMAPIException {
		// The action validation is reused here, so a type and an entity list are required; the
		// type is then used as the report format, "pdf" or "excel".
		validateActionParams(requestParams, userDetails);
		APMAlarmService alarmService = new APMAlarmService();
		HashMap<String, ArrayList<Properties>> hash = new HashMap();
		String reportName = "AlarmHistory";
		LocalDateTime now = LocalDateTime.now();
		// The file name gets the current year, month and day joined by hyphens, with no zero
		// padding.
		reportName = reportName + "_" + now.getYear() + "-" + (now.getMonthValue()) + "-" + now.getDayOfMonth();
		// Entities are comma-separated "moResId_attributeId" pairs, such as "10001_708,10002_All".
		// An entry without an underscore throws ArrayIndexOutOfBoundsException, and a non-numeric
		// id throws NumberFormatException.
		String[] entities = requestParams.getEntity().split(",");
		for (String entity : entities) {
			String[] entityParts = entity.split("_");
			Long moResId = Long.parseLong(entityParts[0]);
			String attributeId = entityParts[1];
			// The id is narrowed to int to resolve the parent monitor, which supplies the display
			// name in each report row.
			Long source = alarmService.getSource(moResId.intValue()).longValue();
			// Each entity's rows are unfiltered by time and severity and stored under the entity
			// string, so the exporter writes one section per requested pair.
			ArrayList<Properties> list = alarmService.getDatatoGenerateReport(source, moResId, attributeId);
			hash.put(entity, list);
		}
		alarmService.exportReport(requestParams.getType(), hash, reportName, httpResponse);
	}
}
