/*
 * The base of the event outputs. It fixes the workload output type to EVENT and holds an event
 * type and output name, both final and set by the subclass constructor. Jackson reads any
 * EventOutput through EventOutputDeserializer, which inspects eventType and builds the matching
 * subclass. Times stay in milliseconds, as written.
 */
package com.nornetec.choros.runner;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;

/**
 * An event a workload reports: a marker, a set of indicators or a range. Workload results carry
 * them all under the output type EVENT, so the event type picks the class when reading them.
 */
@JsonDeserialize(using = EventOutput.EventOutputDeserializer.class)
public abstract class EventOutput extends WorkloadOutput {

  public enum EventOutputType {
    MARKER,
    INDICATORS,
    RANGE
  }

  private final EventOutputType eventType;
  private final String outputName;

  protected EventOutput(EventOutputType eventType, String outputName) {
    super(WorkloadOutputType.EVENT);
    this.eventType = eventType;
    this.outputName = outputName;
  }

  public EventOutputType getEventType() {
    return eventType;
  }

  public String getOutputName() {
    return outputName;
  }

  /**
   * Reads {"eventType": "MARKER", "outputName": .., "msSinceStart": ms},
   * {"eventType": "INDICATORS", "outputName": .., "msSinceStart": [ms, ..]} or
   * {"eventType": "RANGE", "outputName": .., "msStartTime": ms, "msEndTime": ms}.
   */
  static class EventOutputDeserializer extends JsonDeserializer<EventOutput> {

    @Override
    public EventOutput deserialize(JsonParser parser, DeserializationContext context)
        throws IOException {
      // The whole object is read as a tree first, so its fields can come in any order and
      // eventType need not come first.
      JsonNode node = context.readTree(parser);
      // A missing or null outputName gives a null name.
      String name = node.path("outputName").asText(null);
      // A missing eventType becomes "" and falls through to the default branch.
      String type = node.path("eventType").asText("");
      switch (type) {
        case "MARKER":
          // A missing msSinceStart reads as 0.0.
          return new EventMarkerOutput(name, node.path("msSinceStart").asDouble());
        case "INDICATORS":
          EventIndicatorsOutput indicators = new EventIndicatorsOutput(name);
          // A missing or non-array value has size 0 and gives an empty array. For example, [0,
          // 250.5] gives {0.0, 250.5}.
          JsonNode times = node.path("msSinceStart");
          Double[] msSinceStart = new Double[times.size()];
          for (int i = 0; i < msSinceStart.length; i++) {
            msSinceStart[i] = times.get(i).asDouble();
          }
          indicators.setMsSinceStart(msSinceStart);
          return indicators;
        case "RANGE":
          // Missing times read as 0.0, and nothing checks that the end follows the start.
          return new EventRangeOutput(name, node.path("msStartTime").asDouble(),
              node.path("msEndTime").asDouble());
        default:
          // Matching is case-sensitive, so "marker" or an unknown type lands here. With default
          // Jackson settings, handleUnexpectedToken throws a MismatchedInputException instead of
          // returning.
          return (EventOutput) context.handleUnexpectedToken(EventOutput.class, parser);
      }
    }
  }
}
