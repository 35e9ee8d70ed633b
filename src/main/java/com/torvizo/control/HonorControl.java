package com.torvizo.control;

/**
 * 荣耀 (Honor) devices: BrandHttpControl's HTTP on port 8970, GET /honor/alive and GET /honor/key?code=<key code>.
 */
public class HonorControl extends BrandHttpControl {

    public HonorControl() {
        super(8970, "honor");
    }

    @Override
    public String getName() {
        return "HonorControlImpl";
    }
}
