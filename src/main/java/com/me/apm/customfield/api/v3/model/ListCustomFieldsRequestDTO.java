/*
 * Query parameters for listing custom fields: a type filter and a usedFields flag, false when the
 * parameter is absent.
 */
package com.me.apm.customfield.api.v3.model;

import javax.ws.rs.QueryParam;

public class ListCustomFieldsRequestDTO {
   @QueryParam("type")
   private String type;

   @QueryParam("usedFields")
   private boolean usedFields;

   public String getType() {
      return type;
   }

   public boolean getUsedFields() {
      return usedFields;
   }
}
