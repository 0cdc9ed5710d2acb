/*
 * Holds the app's Application settings in a singleton that each initialize call replaces, beside a
 * static last station id. Nothing is created lazily, so initialize must run before any getInstance
 * result is used.
 */
package com.fenvitor.player.library.managers.application;

import com.fenvitor.playerlibrary.model.Application;

public class ApplicationManager {

    private static ApplicationManager instance;

    /**
     * Static, so it outlives initialize calls; the tests expect it in the logged purchase
     * outcomes.
     */
    private static String lastStationId;

    private final Application application;

    private ApplicationManager(Application application) {
        this.application = application;
    }

    public static void initialize(Application application) {
        instance = new ApplicationManager(application);
    }

    // null until the app initializes it
    public static ApplicationManager getInstance() {
        return instance;
    }

    public Application getApplication() {
        return application;
    }

    public static String getLastStationId() {
        return lastStationId;
    }

    public static void setLastStationId(String stationId) {
        lastStationId = stationId;
    }
}
