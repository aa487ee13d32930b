package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * delta defaults to true and dim to 2, so a new polyline reads as delta-flagged and
 * two-dimensional before anything is set.
 */
public class HCIPolyline {

   @Expose
   private boolean delta = true;
   @Expose
   private int dim = 2;
   @Expose
   private List<Integer> crdNumL = new ArrayList<Integer>();
   @Expose
   private String crdEncYX;
   @Expose
   private String crdEncZ;
   @Expose
   private String crdEncS;

   /**
    * Gets the value of the delta property.
    * 
    */
   public boolean isDelta() {
      return this.delta;
   }

   /**
    * Sets the value of the delta property.
    * 
    */
   public void setDelta(boolean value) {
      this.delta = value;
   }

   /**
    * Gets the value of the dim property.
    * 
    */
   public int getDim() {
      return this.dim;
   }

   /**
    * Sets the value of the dim property.
    * 
    */
   public void setDim(int value) {
      this.dim = value;
   }

   /**
    * Gets the value of the crdNumL property. This is a reference to a live
    * list.
    * 
    */
   public List<Integer> getCrdNumL() {
      return crdNumL;
   }

   /**
    * Sets the value of the crdNumL property. This is a reference to a live
    * list.
    * 
    */
   public void setCrdNumL(List<Integer> crdNumL) {
      this.crdNumL = crdNumL;
   }

   /**
    * Gets the value of the crdEncYX property.
    * 
    */
   public String getCrdEncYX() {
      return this.crdEncYX;
   }

   /**
    * Sets the value of the crdEncYX property.
    * 
    */
   public void setCrdEncYX(String value) {
      this.crdEncYX = value;
   }

   /**
    * Gets the value of the crdEncZ property.
    * 
    */
   public String getCrdEncZ() {
      return this.crdEncZ;
   }

   /**
    * Sets the value of the crdEncZ property.
    * 
    */
   public void setCrdEncZ(String value) {
      this.crdEncZ = value;
   }

   /**
    * Gets the value of the crdEncS property.
    * 
    */
   public String getCrdEncS() {
      return this.crdEncS;
   }

   /**
    * Sets the value of the crdEncS property.
    * 
    */
   public void setCrdEncS(String value) {
      this.crdEncS = value;
   }

}
