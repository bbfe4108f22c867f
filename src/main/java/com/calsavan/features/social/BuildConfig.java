package com.calsavan.features.social;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
