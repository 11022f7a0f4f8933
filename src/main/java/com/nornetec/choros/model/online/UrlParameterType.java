/*
 * Maps each URL query parameter to its wire name, which getName returns. Wire names mix camelCase
 * and snake_case, so URL building must use getName, not the constant's name().
 */
package com.nornetec.choros.model.online;

public enum UrlParameterType{
    USE_UUID_HACK("hackUuidToBeUnique"),
    RESULT_UUID("resultUuid"),
    KEY("key"),
    BENCHMARK_VERSION("benchmark_version"),
    SYSTEM_INFO_VERSION("systeminfo_version"),
    INSTALL_ID("install_id"),
    STEAM_AUTH_TICKET("steam_auth_ticket"),
    HIDE("hide"),
    NAME("name"),
    LOCALE("locale");

    private final String name;

    private UrlParameterType(String name) { this.name = name; }

    public String getName() { return name; }
}
