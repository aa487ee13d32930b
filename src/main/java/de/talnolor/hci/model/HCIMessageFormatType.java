/*
 * Maps four one-letter wire strings to enum constants. Gson uses the serialized names, and other
 * code can call fromValue, which looks the string up in a static map.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum HCIMessageFormatType {

   @SerializedName("N")
   N("N"),

   @SerializedName("B")
   B("B"),

   @SerializedName("I")
   I("I"),

   @SerializedName("U")
   U("U");

   private final String value;

   private static Map<String, HCIMessageFormatType> constants = new HashMap<String, HCIMessageFormatType>();

   static {
      for (HCIMessageFormatType c : values()) {
         // The key is the wire string, not name(); the two are equal here, but keying on value
         // keeps fromValue matched to the serialized names.
         constants.put(c.value, c);
      }
   }

   private HCIMessageFormatType(String value) {
      this.value = value;
   }

   @Override
   public String toString() {
      return this.value;
   }

   public static HCIMessageFormatType fromValue(String value) {
      HCIMessageFormatType constant = constants.get(value);
      if (constant == null) {
         throw new IllegalArgumentException(value);
      }
      else {
         return constant;
      }
   }

}
