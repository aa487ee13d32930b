package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * Defaults: type is UNDEF, dspl is U, himX and remX are -1, and the lists start empty. txtC stays
 * null until set.
 */
public class HCIMessage {

   @Expose
   private HCIMessageType type = HCIMessageType.UNDEF;
   @Expose
   private int himX = -1;
   @Expose
   private int remX = -1;
   @Expose
   private List<HCIMessageContentType> cntL = new ArrayList<HCIMessageContentType>();
   @Expose
   private List<HCIMessageFormatType> frmL = new ArrayList<HCIMessageFormatType>();
   @Expose
   private HCIMessageDisplayType dspl = HCIMessageDisplayType.U;
   @Expose
   private HCIColor txtC;

   /**
    * Gets the value of the type property.
    * 
    */
   public HCIMessageType getType() {
      return this.type;
   }

   /**
    * Sets the value of the type property.
    * 
    */
   public void setType(HCIMessageType value) {
      this.type = value;
   }

   /**
    * Gets the value of the himX property.
    * 
    */
   public int getHimX() {
      return this.himX;
   }

   /**
    * Sets the value of the himX property.
    * 
    */
   public void setHimX(int value) {
      this.himX = value;
   }

   /**
    * Gets the value of the remX property.
    * 
    */
   public int getRemX() {
      return this.remX;
   }

   /**
    * Sets the value of the remX property.
    * 
    */
   public void setRemX(int value) {
      this.remX = value;
   }

   /**
    * Gets the value of the cntL property. This is a reference to a live list.
    * 
    */
   public List<HCIMessageContentType> getCntL() {
      return cntL;
   }

   /**
    * Sets the value of the cntL property. This is a reference to a live list.
    * 
    */
   public void setCntL(List<HCIMessageContentType> cntL) {
      this.cntL = cntL;
   }

   /**
    * Gets the value of the frmL property. This is a reference to a live list.
    * 
    */
   public List<HCIMessageFormatType> getFrmL() {
      return frmL;
   }

   /**
    * Sets the value of the frmL property. This is a reference to a live list.
    * 
    */
   public void setFrmL(List<HCIMessageFormatType> frmL) {
      this.frmL = frmL;
   }

   /**
    * Gets the value of the dspl property.
    * 
    */
   public HCIMessageDisplayType getDspl() {
      return this.dspl;
   }

   /**
    * Sets the value of the dspl property.
    * 
    */
   public void setDspl(HCIMessageDisplayType value) {
      this.dspl = value;
   }

   /**
    * Gets the value of the txtC property.
    * 
    */
   public HCIColor getTxtC() {
      return this.txtC;
   }

   /**
    * Sets the value of the txtC property.
    * 
    */
   public void setTxtC(HCIColor value) {
      this.txtC = value;
   }

}
