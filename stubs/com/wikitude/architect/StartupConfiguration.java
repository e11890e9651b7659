package com.wikitude.architect;

/**
 * Plain stand-in for the AR SDK's startup configuration; it keeps the licence key but checks
 * nothing.
 */
public class StartupConfiguration {

    private final String licenseKey;

    public StartupConfiguration(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public String getLicenseKey() {
        return licenseKey;
    }
}
