/*
 * Holds one exposed double, co2, which starts at 0.0 and has a plain getter and setter.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCIEco {

    @Expose
    private double co2 = 0.0;

    public double getCo2() {
        return co2;
    }

    public void setCo2(double value) {
        this.co2 = value;
    }

}
