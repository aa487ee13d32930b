/*
 * Maps three wire strings to enum constants. Gson uses the serialized names, and fromValue parses
 * a string through a map filled once when the class loads.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum HCIPolylineEncoding {

   @SerializedName("N")
   N("N"),

   @SerializedName("DLT")
   DLT("DLT"),

   @SerializedName("GPA")
   GPA("GPA");

   private final String value;

   private static Map<String, HCIPolylineEncoding> constants = new HashMap<String, HCIPolylineEncoding>();

   static {
      // Runs after every constant and the empty map exist, since enum constants are created before
      // the other static fields.
      for (HCIPolylineEncoding c : values()) {
         constants.put(c.value, c);
      }
   }

   private HCIPolylineEncoding(String value) {
      this.value = value;
   }

   @Override
   public String toString() {
      return this.value;
   }

   public static HCIPolylineEncoding fromValue(String value) {
      HCIPolylineEncoding constant = constants.get(value);
      if (constant == null) {
         throw new IllegalArgumentException(value);
      }
      else {
         return constant;
      }
   }

}
