/*
 * Keeps, per file, a list of message ids the user chose to ignore, stored as a JSON array.
 * addMessageToBeIgnored reads the current list through getIgnoredMessageIds, appends the id and
 * rewrites the whole file through persist. Read and write errors are logged and swallowed, so a
 * missing or unreadable file counts as an empty list.
 */
package com.nornetec.choros.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.nornetec.arielle.util.JsonUtil;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MessageServiceImpl implements MessageService {

    private static final Logger log = LoggerFactory.getLogger(ClientStateServiceImpl.class);

    @Override
    public void addMessageToBeIgnored(String id, Path path) {
        // Ids are not deduplicated, so adding an id that is already present stores it twice.
        ImmutableList.Builder<String> ignoredIds = new ImmutableList.Builder<>();
        ignoredIds.addAll(getIgnoredMessageIds(path));
        ignoredIds.add(id);
        persist(ignoredIds.build(), path);
    }

    /**
     * If the delete succeeds but the write then fails, the file is gone and later reads return an
     * empty list.
     */
    private void persist(ImmutableList<String> ignoredMessages, Path file) {
        if(Files.exists(file)) {
            try {
                Files.delete(file);
            } catch (IOException e) {
                log.error(e.getMessage());
                e.printStackTrace();
            }
        }

        try {
            Files.write(file, JsonUtil.serializeObjectToJsonBytes(ignoredMessages));
        } catch (IOException e) {
            log.error(e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    @Nonnull
    public ImmutableList<String> getIgnoredMessageIds(Path path) {

        if(!Files.exists(path)) return ImmutableList.of();

        try {
            byte[] bytes = Files.readAllBytes(path);
            // The anonymous TypeReference carries the generic type past erasure, so the JSON array
            // is read as a list of strings.
            return JsonUtil.getCommonMapper().readValue(bytes, new TypeReference<ImmutableList<String>>() {});

        } catch (IOException e) {
            log.error(e.getMessage());
            e.printStackTrace();
        }

        // Reached only after a read or parse failure.
        return ImmutableList.of();
    }
}
