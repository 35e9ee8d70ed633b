package com.torvizo.control;

/**
 * 康佳 (Konka) devices: BrandHttpControl's HTTP on port 8960, GET /konka/alive and GET /konka/key?code=<key code>.
 */
public class KonkaControl extends BrandHttpControl {

    public KonkaControl() {
        super(8960, "konka");
    }

    @Override
    public String getName() {
        return "KonkaControlImpl";
    }
}
