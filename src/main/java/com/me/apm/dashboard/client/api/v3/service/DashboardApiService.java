/*
 * Adapts dashboard requests from the REST layer to DashboardService and turns its failures into
 * APMAPIException. Create and update first map the request DTO to an ApplicationDashboardModel
 * stamped with the calling user's ID, then call the server-side service; the read methods pass IDs
 * straight through. In each method a DashboardException becomes an APMAPIException carrying its
 * error code and localized message. Any other exception becomes a 500 with the generic
 * internal-error code and the exception's message.
 */
package com.me.apm.dashboard.client.api.v3.service;

import com.me.apm.common.api.response.APMAPIErrorCodesImpl;
import com.me.apm.common.api.utils.APMAPIException;
import com.me.apm.dashboard.client.api.v3.model.AppDashboardDTO;
import com.me.apm.dashboard.server.DashboardException;
import com.me.apm.dashboard.server.model.ApplicationDashboardModel;
import com.me.apm.dashboard.server.service.DashboardService;
import com.me.apm.usermanagement.api.v3.model.APMUser;

import javax.ws.rs.core.Response;

/**
 * Dashboard API Service
 */
public class DashboardApiService
{
    public static int createApplicationDashboard(AppDashboardDTO appDashboardRequestDTO,APMUser user) throws APMAPIException
    {
        // The -1 is only an initial value: each catch below rethrows, so a returned ID always
        // comes from createAppDashboard.
        int dashboardID=-1;
        try
        {
            ApplicationDashboardModel appDashboardModel = getApplicationDashboardModel(appDashboardRequestDTO,user);
            dashboardID= DashboardService.createAppDashboard(appDashboardModel);
        }
        catch (DashboardException de)
        {
            // Creation logs through the exception's own logging, whereas update prints the stack
            // trace and the read methods rethrow without logging.
            de.logException();
            // This two-argument APMAPIException, unlike the fallback below, passes no explicit
            // HTTP status.
            throw new APMAPIException(String.valueOf(de.getErrorCode()), de.getErrorCode().getI18nErrorMessage());
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, String.valueOf(APMAPIErrorCodesImpl.INTERNAL_SERVER_ERROR), e.getMessage());
        }
        return dashboardID;
    }

    public static void updateApplicationDashboard(AppDashboardDTO appDashboardRequestDTO, APMUser user) throws APMAPIException {
        try {
            // The DTO's ID, set from the URL path by the controller, tells DashboardService which
            // dashboard to update.
            ApplicationDashboardModel appDashboardModel = getApplicationDashboardModel(appDashboardRequestDTO,user);
            DashboardService.updateAppDashboard(appDashboardModel);
        }
        catch(DashboardException e){
            e.printStackTrace();
            throw new APMAPIException(String.valueOf(e.getErrorCode()), e.getErrorCode().getI18nErrorMessage());
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, String.valueOf(APMAPIErrorCodesImpl.INTERNAL_SERVER_ERROR), e.getMessage());
        }
    }
    public static ApplicationDashboardModel getApplicationDashboard(int dashboardID,APMUser user) throws APMAPIException {
        try {
            // Only the user's ID is forwarded, alongside the dashboard ID.
            return DashboardService.getAppDashboard(dashboardID,user.getUserID());
        }
        catch(DashboardException de){
            throw new APMAPIException(String.valueOf(de.getErrorCode()), de.getErrorCode().getI18nErrorMessage());
        }
        catch(Exception e)
        {
            throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, String.valueOf(APMAPIErrorCodesImpl.INTERNAL_SERVER_ERROR), e.getMessage());
        }
    }
    public static ApplicationDashboardModel getApplicationDashboardInfo(int dashBoardId ) throws APMAPIException {
        // This freshly built model is replaced by the service result, or discarded when an
        // exception is rethrown.
        ApplicationDashboardModel dashboardModel=new ApplicationDashboardModel();
        try {
            dashboardModel=DashboardService.getApplicationDashboardInfo(dashBoardId);
        }
        catch (DashboardException de){
            throw new APMAPIException(String.valueOf(de.getErrorCode()), de.getErrorCode().getI18nErrorMessage());
        }
        catch(Exception e)
        {
            throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, String.valueOf(APMAPIErrorCodesImpl.INTERNAL_SERVER_ERROR), e.getMessage());
        }
        return dashboardModel;
    }

    private static ApplicationDashboardModel getApplicationDashboardModel(AppDashboardDTO appDashboardRequestDTO, APMUser user) {
        ApplicationDashboardModel appDashboardModel = new ApplicationDashboardModel();
        appDashboardModel.setId(appDashboardRequestDTO.getId());
        appDashboardModel.setName(appDashboardRequestDTO.getName());
        appDashboardModel.setDescription(appDashboardRequestDTO.getDescription());
        appDashboardModel.setSelectedWidgets(appDashboardRequestDTO.getAssociatedWidgets());
        appDashboardModel.setAppID(appDashboardRequestDTO.getAppID());
        appDashboardModel.setRumID(appDashboardRequestDTO.getRumID());
        appDashboardModel.setSelectedUserGroups(appDashboardRequestDTO.getAssociatedUserGroups());
        // All-users association maps to userSelectionType 1, otherwise 0; for example,
        // isAllUsersAssociated() returning true gives 1.
        appDashboardModel.setUserSelectionType(appDashboardRequestDTO.isAllUsersAssociated()?1:0);
        appDashboardModel.setSelectedUsers(appDashboardRequestDTO.getAssociatedUsers());
        // The owner ID comes from the authenticated user, not from the request body.
        appDashboardModel.setUserID(user.getUserID());
        return appDashboardModel;
    }

}
