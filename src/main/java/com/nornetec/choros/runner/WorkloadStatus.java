/*
 * Records how a workload finished, as a status code with detailed error and message texts, and
 * prints all three.
 */
package com.nornetec.choros.runner;

/**
 * How a workload ended. The two-argument form carries a message and no separate error text, so
 * a reader of the detailed error falls back to the message.
 */
public class WorkloadStatus {

  public enum WorkloadStatusCode {
    SUCCESS,
    CANCEL,
    ERROR
  }

  private WorkloadStatusCode statusCode;
  /**
   * Both texts start empty, so readers get an empty string rather than null unless a null is
   * passed in; the default constructor leaves statusCode null.
   */
  private String detailedError = "";
  private String detailedMessage = "";

  public WorkloadStatus() {
  }

  public WorkloadStatus(WorkloadStatusCode statusCode, String message) {
    this.statusCode = statusCode;
    this.detailedMessage = message;
  }

  public WorkloadStatusCode getStatusCode() {
    return statusCode;
  }

  public String getDetailedError() {
    return detailedError;
  }

  public String getDetailedMessage() {
    return detailedMessage;
  }

  @Override
  public String toString() {
    return "WorkloadStatus{statusCode=" + statusCode + ", detailedError=" + detailedError
        + ", detailedMessage=" + detailedMessage + "}";
  }
}
