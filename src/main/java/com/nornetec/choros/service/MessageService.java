/*
 * Declares a write of one message id and a read of all stored ids, each against a JSON file path
 * the caller supplies.
 */
package com.nornetec.choros.service;

import com.google.common.collect.ImmutableList;

import java.nio.file.Path;

/**
 * Keeps the ids of UI messages the user chose to ignore, in a JSON file.
 */
public interface MessageService {

    void addMessageToBeIgnored(String id, Path file);

    ImmutableList<String> getIgnoredMessageIds(Path file);
}
