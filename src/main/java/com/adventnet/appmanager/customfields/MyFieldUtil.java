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
   }
}
