/*
 * Represents one monitoring event and converts it to and from the single-string form stored in the
 * events column. toString writes six pipe-separated fields and the parsing constructor splits them
 * back, mapping empty or unknown workload names to null. UiDataBuilder parses each non-null events
 * cell this way while walking the samples.
 */
package com.nornetec.arielle.monitoring;

import com.nornetec.arielle.model.types.WorkloadType;

/**
 * One monitoring event. Its string form, {@link #toString()}, is what the events column of the
 * monitoring CSV holds and what {@link #Event(String)} parses:
 * {@code TYPE|SET_TYPE|WORKLOAD_TYPE|setIndex|repeatIndex|name}, with empty fields for missing
 * types; the name is last and may contain any character.
 */
public class Event {
    /**
     * A regex metacharacter, so split has to escape it with a backslash.
     */
    private static final String SEPARATOR = "|";

    private final BenchmarkEventType type;
    private final WorkloadType setType;
    private final WorkloadType workloadType;
    private final int setIndex;
    /**
     * Loop (pass) index of the event.
     */
    public int repeatIndex;
    private final String name;

    public Event(BenchmarkEventType type, WorkloadType setType, WorkloadType workloadType, int setIndex, int loopIndex) {
        this(type, setType, workloadType, setIndex, loopIndex, "");
    }

    public Event(BenchmarkEventType type, WorkloadType setType, WorkloadType workloadType, int setIndex, int loopIndex,
            String name) {
        this.type = type;
        this.setType = setType;
        this.workloadType = workloadType;
        this.setIndex = setIndex;
        this.repeatIndex = loopIndex;
        // Stored as "" so toString never writes the text "null" into the name field.
        this.name = name == null ? "" : name;
    }

    /**
     * Parses the string form; throws IllegalArgumentException when it is malformed. A workload type
     * this version does not know becomes null.
     */
    public Event(String serialized) {
        // The limit of six keeps pipes inside the name and keeps an empty trailing name, e.g.
        // "INDICATOR|||0|1|a|b" gives the name "a|b".
        String[] parts = serialized.split("\\" + SEPARATOR, 6);
        if (parts.length != 6) {
            throw new IllegalArgumentException("Not an event: " + serialized);
        }
        // Unknown event types throw from valueOf and bad numbers throw NumberFormatException; both
        // are IllegalArgumentException.
        this.type = BenchmarkEventType.valueOf(parts[0]);
        this.setType = parseWorkloadType(parts[1]);
        this.workloadType = parseWorkloadType(parts[2]);
        this.setIndex = Integer.parseInt(parts[3]);
        this.repeatIndex = Integer.parseInt(parts[4]);
        this.name = parts[5];
    }

    private static WorkloadType parseWorkloadType(String name) {
        try {
            // Unlike the event type, a workload name is forgiving: empty and unknown both give
            // null.
            return name.isEmpty() ? null : WorkloadType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public BenchmarkEventType getType() {
        return type;
    }

    public WorkloadType getWorkloadType() {
        return workloadType;
    }

    /**
     * "" when the event has no name.
     */
    public String getName() {
        return name;
    }

    public String getEventTypeString() {
        return type.name();
    }

    @Override
    public String toString() {
        // Null workload types become empty fields, e.g. INDICATOR|||0|1| for an unnamed event with
        // no workloads.
        return type.name() + SEPARATOR
                + (setType == null ? "" : setType.name()) + SEPARATOR
                + (workloadType == null ? "" : workloadType.name()) + SEPARATOR
                + setIndex + SEPARATOR
                + repeatIndex + SEPARATOR
                + name;
    }
}
