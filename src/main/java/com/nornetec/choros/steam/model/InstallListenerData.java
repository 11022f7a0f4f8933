package com.nornetec.choros.steam.model;

/**
 * Value type of the Steam service's map of install listeners, which nothing fills.
 */
public final class InstallListenerData {
}
