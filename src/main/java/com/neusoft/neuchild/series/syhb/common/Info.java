package com.neusoft.neuchild.series.syhb.common;

/**
 * Facts about this device that the app keeps for the process: whether it is a tablet.
 */
public class Info {
    /**
     * Created once, eagerly, for the whole process. isTablet() is false until setTablet is called.
     */
    private static final Info sInstance = new Info();

    private boolean mTablet;

    private Info() {
    }

    public static Info getInstance() {
        return sInstance;
    }

    public boolean isTablet() {
        return mTablet;
    }

    public void setTablet(boolean tablet) {
        mTablet = tablet;
    }
}
