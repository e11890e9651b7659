package com.wikitude.architect;

/**
 * Plain stand-in for the AR SDK's startup configuration; the licence key it is given is checked
 * by nothing.
 */
public class StartupConfiguration {

    public StartupConfiguration(String licenseKey) {
    }
}
