/*
 * Abstract base for the kinds of output a workload run returns, read and written by Jackson as one
 * polymorphic type. The "outputType" JSON property names the subclass, so
 * {"outputType":"EVENTS",...} deserializes to EventsOutput, and each subclass passes its own enum
 * constant to the constructor.
 */
package com.nornetec.choros.runner;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "outputType")
@JsonSubTypes({
                  @JsonSubTypes.Type(value = TimeSeriesOutput.class, name = "TIME_SERIES"),
                  @JsonSubTypes.Type(value = TypedOutput.class, name = "TYPED_RESULT"),
                  @JsonSubTypes.Type(value = EventsOutput.class, name = "EVENTS"),
                  @JsonSubTypes.Type(value = DeviceInfoOutput.class, name = "DEVICE_INFO"),
                  @JsonSubTypes.Type(value = EventOutput.class, name = "EVENT"),
                  @JsonSubTypes.Type(value = DeviceSelectionOutput.class,
                      name = "DEVICE_SELECTION"),
                  @JsonSubTypes.Type(value = InstructionSetOutput.class, name = "INSTRUCTION_SET"),
                  @JsonSubTypes.Type(value = WindowedModeOutput.class, name = "WINDOWED_MODE")
              })
public abstract class WorkloadOutput {

  private WorkloadOutputType outputType;

  public enum WorkloadOutputType {
    TIME_SERIES,
    FRAME_SERIES,
    TYPED_RESULT,
    EVENTS,
    DEVICE_INFO,
    EVENT,
    DEVICE_SELECTION,
    INSTRUCTION_SET,
    WINDOWED_MODE
  }

  public WorkloadOutput(WorkloadOutputType outputType) {

    this.outputType = outputType;
  }

  // Ignored by Jackson so the enum is not written as a second outputType property beside the type
  // id Jackson already writes.
  @JsonIgnore
  public WorkloadOutputType getOutputType() {

    return outputType;
  }
}
