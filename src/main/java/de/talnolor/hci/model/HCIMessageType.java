/*
 * Converts three wire strings to enum constants and back, for Gson through the serialized names
 * and elsewhere through fromValue and toString.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum HCIMessageType {

   @SerializedName("UNDEF")
   UNDEF("UNDEF"),

   @SerializedName("REM")
   REM("REM"),

   @SerializedName("HIM")
   HIM("HIM");

   private final String value;

   private static Map<String, HCIMessageType> constants = new HashMap<String, HCIMessageType>();

   static {
      for (HCIMessageType c : values()) {
         constants.put(c.value, c);
      }
   }

   private HCIMessageType(String value) {
      this.value = value;
   }

   @Override
   public String toString() {
      return this.value;
   }

   public static HCIMessageType fromValue(String value) {
      HCIMessageType constant = constants.get(value);
      // fromValue("REM") returns REM, while fromValue("rem") or null reaches this branch and
      // throws IllegalArgumentException.
      if (constant == null) {
         throw new IllegalArgumentException(value);
      }
      else {
         return constant;
      }
   }

}
