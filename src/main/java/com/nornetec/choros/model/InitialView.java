/*
 * HOME is the only constant, so every choice resolves to it.
 */
package com.nornetec.choros.model;

/**
 * The view the UI opens first.
 */
public enum InitialView {
    HOME
}
