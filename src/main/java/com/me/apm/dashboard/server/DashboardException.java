/*
 * Checked exception for application dashboard operations, carrying one ErrorCode whose name is
 * also the exception message. The codes map a failure to an i18n message key; DashboardService
 * throws them for a missing dashboard and for an empty or duplicate name.
 */
package com.me.apm.dashboard.server;

import com.adventnet.appmanager.logging.AMLog;
import com.me.apm.core.common.api.IAPMErrorCode;

import java.util.Map;

public class DashboardException extends Exception {

    public enum ErrorCode implements IAPMErrorCode {
        DASHBOARD_NOT_FOUND("am.webclient.dashboard.notfound"),
        DASHBOARD_NAME_EMPTY("am.webclient.dashboard.name.empty"),
        DASHBOARD_NAME_EXISTS("am.webclient.dashboard.name.exists");

        private final String i18nKey;

        ErrorCode(String i18nKey) {
            this.i18nKey = i18nKey;
        }

        @Override
        public String getI18nErrorMessage() {
            return i18nKey;
        }

        @Override
        public String getErrorCode() {
            return name();
        }

        @Override
        public Map<String, Object> getAdditionalInfo() {
            // No dashboard error carries extra details, so this is always null.
            return null;
        }
    }

    private final ErrorCode errorCode;

    public DashboardException(ErrorCode errorCode) {
        super(errorCode.name());
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * Logs only the code name at info level, not a stack trace.
     */
    public void logException() {
        AMLog.info("DashboardException :: " + errorCode.name());
    }
}
