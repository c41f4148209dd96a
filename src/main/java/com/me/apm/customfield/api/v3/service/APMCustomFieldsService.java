package com.me.apm.customfield.api.v3.service;

import com.adventnet.appmanager.customfields.MyFieldService;
import com.adventnet.appmanager.customfields.MyFieldUtil;
import com.adventnet.appmanager.customfields.MyFields;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.iam.security.SecurityUtil;
import com.me.apm.common.api.response.APMAPIResponseDTO;
import com.me.apm.customfield.api.v3.model.ListCustomFieldsRequestDTO;
import com.me.apm.usermanagement.api.v3.model.APMUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class APMCustomFieldsService {

   /**
    * Validates the request parameters and adds the valid custom fields to the array list.
    * Falls back to all field types when none are valid or "all" is requested.
    *
    * @param requestParams      the request parameters
    * @param validcustomFields  the array list of valid custom fields
    */
   private void validateRequestParams(ListCustomFieldsRequestDTO requestParams,ArrayList<String> validcustomFields) {
      List<String> filedList = MyFieldUtil.FieldMETA.getValues();
      List<String> entityList = MyFields.EntityFieldMeta.getValues();
      if (SecurityUtil.isValid(requestParams.getType())) {
         // Types are comma-separated. Blank entries are skipped, and each kept entry is trimmed
         // and upper-cased, so both lists must hold upper-case names to match.
         String[] type = requestParams.getType().split(",");

         for (String fieldType : type) {
            if (SecurityUtil.isValid(fieldType)) {
               fieldType = fieldType.trim().toUpperCase();
               // "all" overrides every other type: types added before it are cleared and those
               // after it are never read, so "X, all, Y" ends as the full list.
               if (fieldType.trim().equalsIgnoreCase("all")) {
                  validcustomFields.clear();
                  break;
               }

               if (filedList.contains(fieldType) || entityList.contains(fieldType)) {
                  validcustomFields.add(fieldType);
               } else {
                  // An unknown type is dropped with only this log line, so a bad type never
                  // produces an error response.
                  AMLog.debug("APMCustomFieldsService :: validateRequestParams : Invalid custom field type : " + fieldType);
               }
            }
         }
      }

      // Reached when type is missing, every entry is unknown, or "all" was given. The fallback
      // holds every field type but only LOCATION and USER from the entity list.
      if (validcustomFields.isEmpty()) {
         validcustomFields.addAll(filedList);
         validcustomFields.add("LOCATION");
         validcustomFields.add("USER");
      }
   }

   /**
    * Returns the custom fields based on the request parameters and user details.
    *
    * @param requestParams the request parameters
    * @param userDetails  the user details
    * @return a response holding the map of custom fields
    */
   public APMAPIResponseDTO getCustomFields(ListCustomFieldsRequestDTO requestParams, APMUser userDetails) {
      APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
      Map customfields;

      ArrayList<String> validcustomFields = new ArrayList<>();

      this.validateRequestParams(requestParams, validcustomFields);

      customfields = MyFieldService.getCustomFields(validcustomFields, userDetails.getName(), requestParams.getUsedFields());

      AMLog.debug("APMCustomFieldsService :: getCustomFields : Custom fields fetched successfully " + customfields.toString());

      responseDTO.setData(customfields);

      return responseDTO;
   }

}
