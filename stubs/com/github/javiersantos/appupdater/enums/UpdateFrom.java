/*
 * Stand-in for com.github.javiersantos.appupdater.enums.UpdateFrom from AppUpdater
 * (com.github.javiersantos:AppUpdater), which is not served here. Only the JSON source is kept.
 */
package com.github.javiersantos.appupdater.enums;

public enum UpdateFrom {
    JSON
}
