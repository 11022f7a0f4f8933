/*
 * Mutable bean with an implicit no-argument constructor, so a JSON mapper can fill it; content is
 * null until set.
 */
package com.nornetec.choros.model;

import com.nornetec.izzy.results.systeminfo.ArmSystemInfo;

/**
 * The JSON the system information scanner writes for --minisi=json: {"content": {...}}.
 */
public class ArmSystemInfoHolder {

    private ArmSystemInfo content;

    public ArmSystemInfo getContent() {
        return content;
    }

    public void setContent(ArmSystemInfo content) {
        this.content = content;
    }
}
