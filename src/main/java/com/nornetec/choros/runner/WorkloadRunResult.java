/*
 * Mutable result of one workload run: metadata, start and end time, events, outputs and a status,
 * exposed through plain getters and setters. Three shared constants describe failures where no
 * real run data exists; runners hand them to their completion callback, as TestRunner does with
 * NO_RESULT_PRODUCED and the skip runner with RUN_API_NOT_SUPPORTED.
 */
package com.nornetec.choros.runner;

import com.nornetec.arielle.model.Version;
import com.google.common.collect.ImmutableList;

public class WorkloadRunResult {

  public static final WorkloadRunResult RUN_API_NOT_SUPPORTED;
  public static final WorkloadRunResult OUTPUT_FORMAT_WAS_FAULTY;
  public static final WorkloadRunResult NO_RESULT_PRODUCED;

  static {
    OUTPUT_FORMAT_WAS_FAULTY = new WorkloadRunResult();
    OUTPUT_FORMAT_WAS_FAULTY.setWorkload(new WorkloadMetadata("unknown", new Version("0.0")));
    OUTPUT_FORMAT_WAS_FAULTY.setStatus(new WorkloadStatus(WorkloadStatus.WorkloadStatusCode.ERROR,
        "Invalid result format"));

    RUN_API_NOT_SUPPORTED = new WorkloadRunResult();
    RUN_API_NOT_SUPPORTED.setWorkload(new WorkloadMetadata("unknown", new Version("0.0")));
    RUN_API_NOT_SUPPORTED.setStatus(new WorkloadStatus(WorkloadStatus.WorkloadStatusCode.ERROR,
        "Run API not supported"));
    
    NO_RESULT_PRODUCED = new WorkloadRunResult();
    NO_RESULT_PRODUCED.setWorkload(new WorkloadMetadata("unknown", new Version("0.0")));
    NO_RESULT_PRODUCED.setStatus(new WorkloadStatus(WorkloadStatus.WorkloadStatusCode.ERROR,
        "No result produced"));
  }

  private WorkloadMetadata workload;
  private WorkloadTimestamp startTime;
  /**
   * Events and outputs start as empty lists, so a result that never had them set still returns a
   * non-null list; the setters store whatever list is passed.
   */
  private ImmutableList<WorkloadEvent> events = ImmutableList.of();
  private WorkloadTimestamp endTime;
  private ImmutableList<WorkloadOutput> outputs = ImmutableList.of();
  private WorkloadStatus status;

  public WorkloadMetadata getWorkload() {
    return workload;
  }

  public void setWorkload(WorkloadMetadata workload) {
    this.workload = workload;
  }

  public WorkloadTimestamp getStartTime() {
    return startTime;
  }

  public void setStartTime(WorkloadTimestamp startTime) {
    this.startTime = startTime;
  }

  public ImmutableList<WorkloadEvent> getEvents() {
    return events;
  }

  public void setEvents(ImmutableList<WorkloadEvent> events) {
    this.events = events;
  }

  public WorkloadTimestamp getEndTime() {
    return endTime;
  }

  public void setEndTime(WorkloadTimestamp endTime) {
    this.endTime = endTime;
  }

  public ImmutableList<WorkloadOutput> getOutputs() {
    return outputs;
  }

  public void setOutputs(ImmutableList<WorkloadOutput> outputs) {
    this.outputs = outputs;
  }

  public WorkloadStatus getStatus() {
    return status;
  }

  public void setStatus(WorkloadStatus status) {
    this.status = status;
  }

  /**
   * Joins every field's own toString, including the full event and output lists.
   */
  @Override
  public String toString() {
    return "WorkloadRunResult{"
        + "workload=" + workload
        + ", startTime=" + startTime
        + ", events=" + events
        + ", endTime=" + endTime
        + ", outputs=" + outputs
        + ", status=" + status
        + '}';
  }
}
