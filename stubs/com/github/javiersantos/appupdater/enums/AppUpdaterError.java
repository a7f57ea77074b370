/*
 * Stand-in for com.github.javiersantos.appupdater.enums.AppUpdaterError from AppUpdater
 * (com.github.javiersantos:AppUpdater), which is not served here. Only the two failures the JSON
 * check can meet are kept.
 */
package com.github.javiersantos.appupdater.enums;

public enum AppUpdaterError {
    NETWORK_NOT_AVAILABLE,
    JSON_ERROR
}
