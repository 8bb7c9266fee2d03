package net.alletor.reLiveV1;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
