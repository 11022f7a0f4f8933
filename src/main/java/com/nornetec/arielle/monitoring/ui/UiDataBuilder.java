/*
 * Walks the monitoring rows once, tracking the current workload from BEGIN_WORKLOAD_WORK events
 * and a keep window opened and closed by the configured start and end event types. In RAW mode
 * each kept row goes straight to the delegate; otherwise kept numeric cells feed an Aggregate that
 * is emitted when the next workload begins and once more at the end. A delegate returning false
 * ends the walk at once, without flushing the open aggregate.
 */
package com.nornetec.arielle.monitoring.ui;

import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.monitoring.BenchmarkEventType;
import com.nornetec.arielle.monitoring.DataVariant;
import com.nornetec.arielle.monitoring.Event;
import com.nornetec.arielle.monitoring.MonitoringData;
import com.nornetec.arielle.monitoring.Series;
import com.nornetec.arielle.monitoring.SeriesKey;
import com.nornetec.arielle.monitoring.keys.EventSeriesKey;

import java.util.Map;

/**
 * Hands the samples of one variable to a delegate, in time order. The series is the first one of
 * the selected variable type. RAW gives the samples themselves; HIGH, LOW and AVERAGE give the
 * maximum, minimum and mean of each workload's numeric samples (a workload runs from one
 * BEGIN_WORKLOAD_WORK event to the next), timed at its first sample. Null monitoring data gives no
 * callbacks.
 */
public class UiDataBuilder<T> {

    public interface OutputSampleDelegate<T> {
        /**
         * Returns false to stop.
         */
        boolean sample(UiDataBuilder<T> builder, int sampleIndex, double timeSeconds, T sampleValue);
    }

    private final UiDataParameters<T> parameters;
    private final MonitoringData data;

    public UiDataBuilder(UiDataParameters<T> parameters, MonitoringData data) {
        this.parameters = parameters;
        this.data = data;
    }

    public void build(OutputSampleDelegate<T> delegate) {
        AbstractUiDataType<T> type = parameters.UiDataType;
        if (data == null || type == null) {
            return;
        }
        // The first key in map order with the wanted variable type wins; other series of the same
        // type are never read.
        Series series = findSeries(type);
        if (series == null) {
            return;
        }
        // Found by name equality; without an events column no workload is ever set and a
        // configured start event never opens the window.
        Series events = data.getSeriesMap().get(EventSeriesKey.INSTANCE);
        boolean raw = type.getVariant() == DataVariant.RAW;
        // With no start type the window is open from the first row; otherwise rows are dropped
        // until the start event appears.
        boolean keeping = parameters.EventTypeKeepStart == null;
        WorkloadType workload = null;
        Aggregate aggregate = null;

        for (int i = 0; i < data.getSampleCount(); i++) {
            String eventCell = events == null ? null : events.getValue(i);
            if (eventCell != null) {
                // A malformed events cell throws IllegalArgumentException out of build.
                Event event = new Event(eventCell);
                // Start is tested first, so if start and end are the same type the event opens the
                // window.
                if (event.getType() == parameters.EventTypeKeepStart) {
                    keeping = true;
                } else if (parameters.EventTypeKeepEnd != null && event.getType() == parameters.EventTypeKeepEnd) {
                    keeping = false;
                }
                // The workload changes even outside the keep window, and the previous workload's
                // aggregate is emitted before this row is counted, so the event row belongs to the
                // new workload.
                if (event.getType() == BenchmarkEventType.BEGIN_WORKLOAD_WORK) {
                    workload = event.getWorkloadType();
                    if (aggregate != null && !aggregate.emit(delegate)) {
                        return;
                    }
                    aggregate = null;
                }
            }
            // Filtering follows event handling, so the row carrying the start event is kept and
            // the row carrying the end event is not.
            if (!keeping || !selected(workload)) {
                continue;
            }
            String cell = series.getValue(i);
            if (raw) {
                // A missing cell is passed on as null only when the type asks for missing samples.
                if ((cell != null || type.includesMissingSamples())
                        && !delegate.sample(this, i, data.getTime(i), type.convert(cell))) {
                    return;
                }
            } else if (cell != null) {
                try {
                    double value = Double.parseDouble(cell);
                    if (!Double.isNaN(value)) {
                        // Created on the first numeric cell, so the emitted index and time are
                        // that row's, and a workload with no numeric cells emits nothing and never
                        // divides by zero.
                        if (aggregate == null) {
                            aggregate = new Aggregate(type, i, data.getTime(i));
                        }
                        aggregate.add(value);
                    }
                } catch (NumberFormatException e) {
                    // not a number: not part of the aggregate
                }
            }
        }
        if (aggregate != null) {
            aggregate.emit(delegate);
        }
    }

    private Series findSeries(AbstractUiDataType<T> type) {
        for (Map.Entry<SeriesKey, Series> entry : data.getSeriesMap().entrySet()) {
            if (entry.getKey().getVariableType() == type.getVariableType()) {
                return entry.getValue();
            }
        }
        return null;
    }

    private boolean selected(WorkloadType workload) {
        // A null or empty filter keeps every workload, including the rows before the first
        // workload event.
        return parameters.Workloads == null || parameters.Workloads.isEmpty() || parameters.Workloads.contains(workload);
    }

    private final class Aggregate {
        private final AbstractUiDataType<T> type;
        private final int firstIndex;
        private final double firstTime;
        private double high = Double.NEGATIVE_INFINITY;
        private double low = Double.POSITIVE_INFINITY;
        private double sum;
        private int count;

        Aggregate(AbstractUiDataType<T> type, int firstIndex, double firstTime) {
            this.type = type;
            this.firstIndex = firstIndex;
            this.firstTime = firstTime;
        }

        void add(double value) {
            high = Math.max(high, value);
            low = Math.min(low, value);
            sum += value;
            count++;
        }

        boolean emit(OutputSampleDelegate<T> delegate) {
            double value;
            switch (type.getVariant()) {
                case HIGH:
                    value = high;
                    break;
                case LOW:
                    value = low;
                    break;
                default:
                    // Reached for AVERAGE, since RAW never builds an aggregate; e.g. 30, 60 and 90
                    // give 60, with 90 for HIGH and 30 for LOW.
                    value = sum / count;
                    break;
            }
            return delegate.sample(UiDataBuilder.this, firstIndex, firstTime, type.convert(value));
        }
    }
}
