/*
 * Error codes for the APM Insight API, each giving an i18n message key, a code string and optional
 * extra details. The message key is either the one passed to the constructor or one built from the
 * constant's name. Callers attach details with setInfo and read them once with getAdditionalInfo
 * on the same thread.
 */
package com.calvodex.apminsight.apm.client.api.v3.response;

import com.me.apm.core.common.api.IAPMErrorCode;

import java.util.LinkedHashMap;
import java.util.Map;

public enum APMInsightErrorCode implements IAPMErrorCode
{
    /**
     * Constants without an argument leave i18nKey null, so their key is built from the name.
     */
    AGENT_DETAILS_FETCH_ERROR,
    APP_MANAGE_FAILURE("apminsight.manage.application.failure"),
    INS_MANAGE_FAILURE("apminsight.manage.instance.failure"),
    APP_UNMANAGE_FAILURE("apminsight.unmanage.application.failure"),
    INS_UNMANAGE_FAILURE("apminsight.unmanage.instance.failure"),
    APP_DELETE_FAILURE("apminsight.delete.application.failure"),
    INS_DELETE_FAILURE("apminsight.delete.instance.failure"),
    ACTIONS_FETCH_ERROR,
    APPID_FETCH_FAILED,
    WEBTXN_USAGE_FETCH_FAILED,
    BGTXN_USAGE_FETCH_FAILED,
    DB_USAGE_FETCH_FAILED,
    EXCEP_USAGE_FETCH_FAILED,
    COMP_USAGE_FETCH_FAILED,
    APPPARAM_USAGE_FETCH_FAILED,
    AGENT_DISMISS_ALERT_FAILED,
    APPINFO_AAM_TO_MAS_FETCH_FAILED,
    LICENSE_LIMIT_EXCEEDED,
    USER_UNAUTHORIZED_TO_MANAGE,
    USER_UNAUTHORIZED_TO_UNMANAGE,
    COLUMN_METRICS_FETCH_FAILED,
    COLUMN_METRICS_SAVE_FAILED,
    MAP_LIMIT_SAVE_FAILED,
    POLL_TIME_FETCH_FAILED,
    POLL_TIME_FETCH_TO_MAS_FAILED,
    MAIL_SERVICE_FAILED,
    SCREENSHOT_UPLOAD_FAILED,
    UNKNOWN_HOST_EXCEPTION,
	INTERNAL_SERVER_ERROR,
	FILE_NOTFOUND_EXCEPTION,
    ADDON_NOT_AVAILABLE,
    TXN_DATA_FETCH_FAILED;


    /**
     * Each enum constant is a single shared instance, so entries are kept per thread and handed
     * over by the next getAdditionalInfo, which leaves none for a later use of the constant.
     */
    private final ThreadLocal<Map<String, Object>> additionalInfo = ThreadLocal.withInitial(LinkedHashMap::new);

    String i18nKey=null;

    APMInsightErrorCode()
    {

    }
    APMInsightErrorCode(String err_key)
    {
        this.i18nKey = err_key;
    }

    @Override
    public String getI18nErrorMessage()
    {
        if(i18nKey != null){
            return this.i18nKey;
        }else{
            // For example, AGENT_DETAILS_FETCH_ERROR gives
            // "am.apminsight.api.code.agent_details_fetch_error".
            return "am.apminsight.api.code."+name().toString().toLowerCase();
        }
    }

    @Override
    public String getErrorCode()
    {
        // The code is the bare constant name, such as "LICENSE_LIMIT_EXCEEDED".
        return this.name();
    }

    @Override
    public Map<String,Object> getAdditionalInfo()
    {
        // A call with nothing set on this thread returns a fresh empty map from withInitial.
        Map<String,Object> info = additionalInfo.get();
        additionalInfo.remove();
        return info;
    }

    /**
     * Returning this lets calls chain; a repeated key replaces the earlier value, and the
     * LinkedHashMap keeps keys in insertion order.
     */
    public APMInsightErrorCode setInfo(String key,Object data)
    {
        additionalInfo.get().put(key, data);
        return this;
    }
}
