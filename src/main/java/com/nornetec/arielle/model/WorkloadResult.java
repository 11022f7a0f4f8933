/*
 * Collects what was reported for one workload in one pass: a status that can still change after
 * creation, messages, a checksum, an optional primary item, secondary items in adding order, and
 * outputs. ScoreEvaluator groups results by pass index and reads items only from OK results.
 */
package com.nornetec.arielle.model;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of one run of a workload in one pass. Messages and the checksum are "" when unset,
 * never null.
 */
public class WorkloadResult {
    /**
     * Fixed at construction; results of different workloads that share an index are evaluated
     * together as one pass.
     */
    private final int passIndex;
    private Status status;
    private String errorMessage = "";
    private String warningMessage = "";
    private String checksum = "";
    private WorkloadResultItem primaryResultItem;
    private final List<WorkloadResultItem> secondaryResultItems = new ArrayList<>();
    private ImmutableList<WorkloadOutput> outputs = ImmutableList.of();

    public WorkloadResult(int passIndex, Status status) {
        this.passIndex = passIndex;
        this.status = status;
    }

    public int getPassIndex() {
        return passIndex;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        // Null is stored as "" so callers can test isEmpty without a null check; the warning and
        // checksum setters do the same.
        this.errorMessage = errorMessage == null ? "" : errorMessage;
    }

    public String getWarningMessage() {
        return warningMessage;
    }

    public void setWarningMessage(String warningMessage) {
        this.warningMessage = warningMessage == null ? "" : warningMessage;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum == null ? "" : checksum;
    }

    /**
     * Null when the workload reported no single result.
     */
    public WorkloadResultItem getPrimaryResultItem() {
        return primaryResultItem;
    }

    public void setPrimaryResultItem(WorkloadResultItem primaryResultItem) {
        this.primaryResultItem = primaryResultItem;
    }

    public ImmutableList<WorkloadResultItem> getSecondaryResultItems() {
        // Copied on each call; the primary item is not part of this list.
        return ImmutableList.copyOf(secondaryResultItems);
    }

    public void addSecondaryResultItem(WorkloadResultItem item) {
        secondaryResultItems.add(item);
    }

    public ImmutableList<WorkloadOutput> getOutputs() {
        return outputs;
    }

    public void setOutputs(ImmutableList<WorkloadOutput> outputs) {
        // Replaces the whole list; the field starts as an empty list rather than null.
        this.outputs = outputs;
    }
}
