package com.nornetec.arielle.model;

import com.nornetec.arielle.model.types.InfoItemType;

/**
 * One typed fact about the run, such as the application version.
 */
public interface InfoItem {
    InfoItemType getType();

    String getValue();
}
