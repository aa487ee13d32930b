package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

/**
 * type defaults to U, prio to 0 and icoX to -1. code and the three text fields stay null until
 * set.
 */
public class HCIRemark {

   @Expose
   private HCIRemarkType type = HCIRemarkType.U;
   @Expose
   private String code;
   @Expose
   private int prio = 0;
   @Expose
   private int icoX = -1;
   @Expose
   private String txtS;
   @Expose
   private String txtN;
   @Expose
   private String txtL;

   /**
    * Gets the value of the type property.
    * 
    */
   public HCIRemarkType getType() {
      return this.type;
   }

   /**
    * Sets the value of the type property.
    * 
    */
   public void setType(HCIRemarkType value) {
      this.type = value;
   }

   /**
    * Gets the value of the code property.
    * 
    */
   public String getCode() {
      return this.code;
   }

   /**
    * Sets the value of the code property.
    * 
    */
   public void setCode(String value) {
      this.code = value;
   }

   /**
    * Gets the value of the prio property.
    * 
    */
   public int getPrio() {
      return this.prio;
   }

   /**
    * Sets the value of the prio property.
    * 
    */
   public void setPrio(int value) {
      this.prio = value;
   }

   /**
    * Gets the value of the icoX property.
    * 
    */
   public int getIcoX() {
      return this.icoX;
   }

   /**
    * Sets the value of the icoX property.
    * 
    */
   public void setIcoX(int value) {
      this.icoX = value;
   }

   /**
    * Gets the value of the txtS property.
    * 
    */
   public String getTxtS() {
      return this.txtS;
   }

   /**
    * Sets the value of the txtS property.
    * 
    */
   public void setTxtS(String value) {
      this.txtS = value;
   }

   /**
    * Gets the value of the txtN property.
    * 
    */
   public String getTxtN() {
      return this.txtN;
   }

   /**
    * Sets the value of the txtN property.
    * 
    */
   public void setTxtN(String value) {
      this.txtN = value;
   }

   /**
    * Gets the value of the txtL property.
    * 
    */
   public String getTxtL() {
      return this.txtL;
   }

   /**
    * Sets the value of the txtL property.
    * 
    */
   public void setTxtL(String value) {
      this.txtL = value;
   }

}
