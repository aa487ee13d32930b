/*
 * Pairs four wire strings with enum constants for Gson and for fromValue. toString returns the
 * wire string, so printing a constant yields the form fromValue accepts.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum HCIMessageContentType {

   @SerializedName("UNDEF")
   UNDEF("UNDEF"),

   @SerializedName("I")
   I("I"),

   @SerializedName("T")
   T("T"),

   @SerializedName("U")
   U("U");

   private final String value;

   private static Map<String, HCIMessageContentType> constants = new HashMap<String, HCIMessageContentType>();

   static {
      // values() yields all four constants, so after this loop every constant is reachable by its
      // string.
      for (HCIMessageContentType c : values()) {
         constants.put(c.value, c);
      }
   }

   private HCIMessageContentType(String value) {
      this.value = value;
   }

   @Override
   public String toString() {
      return this.value;
   }

   public static HCIMessageContentType fromValue(String value) {
      HCIMessageContentType constant = constants.get(value);
      if (constant == null) {
         throw new IllegalArgumentException(value);
      }
      else {
         return constant;
      }
   }

}
