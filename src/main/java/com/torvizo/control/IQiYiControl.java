package com.torvizo.control;

/**
 * 爱奇艺 (IQiYi) devices: BrandHttpControl's HTTP on port 8980, GET /iqiyi/alive and GET /iqiyi/key?code=<key code>.
 */
public class IQiYiControl extends BrandHttpControl {

    public IQiYiControl() {
        super(8980, "iqiyi");
    }

    @Override
    public String getName() {
        return "IQiYiControlImpl";
    }
}
