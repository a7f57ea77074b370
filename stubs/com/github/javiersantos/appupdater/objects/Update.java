/*
 * Stand-in for com.github.javiersantos.appupdater.objects.Update from AppUpdater
 * (com.github.javiersantos:AppUpdater), which is not served here: the version an update JSON
 * announces.
 */
package com.github.javiersantos.appupdater.objects;

import java.net.URL;

public class Update {
    private final String latestVersion;
    private final Integer latestVersionCode;
    private final String releaseNotes;
    private final URL urlToDownload;

    public Update(String latestVersion, Integer latestVersionCode, String releaseNotes, URL urlToDownload) {
        this.latestVersion = latestVersion;
        this.latestVersionCode = latestVersionCode;
        this.releaseNotes = releaseNotes;
        this.urlToDownload = urlToDownload;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    /**
     * Null when the JSON gives no latestVersionCode.
     */
    public Integer getLatestVersionCode() {
        return latestVersionCode;
    }

    public String getReleaseNotes() {
        return releaseNotes;
    }

    public URL getUrlToDownload() {
        return urlToDownload;
    }
}
