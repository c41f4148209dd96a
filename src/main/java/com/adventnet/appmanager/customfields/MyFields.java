/*
 * Names of the entity custom field kinds (LOCATION, USER) as strings in declaration order.
 */
package com.adventnet.appmanager.customfields;

import java.util.ArrayList;
import java.util.List;

public class MyFields {

   public enum EntityFieldMeta {
      LOCATION,
      USER;

      /**
       * Returns a new list on each call, so callers may change it.
       */
      public static List<String> getValues() {
         List<String> values = new ArrayList<>();
         for (EntityFieldMeta meta : values()) {
            values.add(meta.name());
         }
         return values;
      }
   }
}
