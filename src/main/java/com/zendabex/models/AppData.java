package com.zendabex.models;

/**
 * The app data MPAppDataProvider reads for a site. No member of it is read.
 */
public class AppData {
}
