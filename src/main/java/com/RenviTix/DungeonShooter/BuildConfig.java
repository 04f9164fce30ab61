package com.RenviTix.DungeonShooter;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.RenviTix.DungeonShooter.gamepoptest";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "gamepoptest";
    public static final int VERSION_CODE = 60510;
    public static final String VERSION_NAME = "6.5.1";
}
