package com.nornetec.choros.model;

/**
 * An action the UI offers with a state. No state offers one yet.
 */
public enum UiAction {
}
