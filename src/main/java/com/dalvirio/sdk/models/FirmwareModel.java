package com.dalvirio.sdk.models;

/*
The update server's version.html: the newest firmware version and the name of its file
*/
public class FirmwareModel {
    /**
     * No setters; both stay null until filled from version.html.
     */
    private String version;
    private String filename;

    public String getVersion() {
        return version;
    }

    public String getFilename() {
        return filename;
    }
}
