/*
 * Turns the four wire strings of this field into constants and back, using the serialized names
 * for Gson and a map built at class load for fromValue.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum HCIMessageDisplayType {

   @SerializedName("U")
   U("U"),

   @SerializedName("HIDE")
   HIDE("HIDE"),

   @SerializedName("COL")
   COL("COL"),

   @SerializedName("EXP")
   EXP("EXP");

   private final String value;

   private static Map<String, HCIMessageDisplayType> constants = new HashMap<String, HCIMessageDisplayType>();

   static {
      for (HCIMessageDisplayType c : values()) {
         constants.put(c.value, c);
      }
   }

   private HCIMessageDisplayType(String value) {
      this.value = value;
   }

   @Override
   public String toString() {
      return this.value;
   }

   public static HCIMessageDisplayType fromValue(String value) {
      HCIMessageDisplayType constant = constants.get(value);
      // Unknown input is rejected instead of mapped to U, so callers that want a fallback must
      // catch the IllegalArgumentException.
      if (constant == null) {
         throw new IllegalArgumentException(value);
      }
      else {
         return constant;
      }
   }

}
