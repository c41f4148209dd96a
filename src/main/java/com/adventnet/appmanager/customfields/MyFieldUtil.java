package com.adventnet.appmanager.customfields;

import java.util.ArrayList;
import java.util.List;

public class MyFieldUtil {

   public enum FieldMETA {
      LABEL("AM_MYFIELDS_LABELDATA"),
      LIST("AM_MYFIELDS_LISTDATA");

      private final String tableName;

      FieldMETA(String tableName) {
         this.tableName = tableName;
      }

      public static List<String> getValues() {
         List<String> values = new ArrayList<>();
         for (FieldMETA meta : values()) {
            values.add(meta.name());
         }
         return values;
      }

      /** The data table of a field type, or null for an unknown type. */
      public static String getTableName(String fieldType) {
         for (FieldMETA meta : values()) {
            if (meta.name().equalsIgnoreCase(fieldType)) {
               return meta.tableName;
            }
         }
         return null;
      }
   }

   /** The stored field name and value for the ones a user sees; they are stored as shown. */
   public static String[] getEtoNKeyNameFromDisplayName(String fieldDisplayName, String value) {
      return new String[] {fieldDisplayName, value};
   }
}
