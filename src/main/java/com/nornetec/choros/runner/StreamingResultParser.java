/*
 * A SAX handler that turns a workload's XML result file into a `WorkloadRunResult`. `parse` opens
 * the file, streams it through a new handler instance, deletes the file and returns a success flag
 * with the result. `primary_result` and `secondary_result` become `TypedOutput`s.
 * `time_deviation`, `checksum`, `vendor` and `used_secondary_command_buffers` are kept for later
 * outputs and written back into every typed output collected so far. Inside `monitoring_data`,
 * each `sample` pairs the latest `timestamp` and `fps` values. These samples pass through a
 * sliding window whose time-weighted points build a `TimeSeriesOutput`.
 */
package com.nornetec.choros.runner;

import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.monitoring.keys.FpsSeriesKey;
import com.nornetec.arielle.util.Pair;
import com.nornetec.arielle.util.StringUtils;
import com.nornetec.choros.monitoring.SlidingWindowTimeSeries;
import com.nornetec.choros.monitoring.TimeSeriesImpl;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StreamingResultParser extends DefaultHandler {

	/**
	 * This is passed as the rate to `timeWeightedSeries` each time a sliding window is flushed.
	 */
	private static final double MEASUREMENTS_PER_SECOND = 0.33;
	private static final Logger logger = LoggerFactory.getLogger(StreamingResultParser.class);

	private final WorkloadType workloadType;
	private final Instant workloadStartInstant;

	/**
	 * The stacks mirror the open elements, so `endElement` gets the attributes of the exact
	 * element it closes.
	 */
	private final Stack<String> nodeStack = new Stack<>();
	private final Stack<Map<String,String>> attributeStack = new Stack<>();

	/**
	 * Outputs are kept in document order. `build()` is called repeatedly to walk the outputs
	 * gathered so far.
	 */
	private ImmutableList.Builder<WorkloadOutput> outputsBuilder =  ImmutableList.builder();

	/**
	 * This text is reset at every start tag, so it is reliable only for leaf elements.
	 */
	private String cdata;
	private double timeDeviation;
	private String checksum;
	private String vendor;
	private String usedSecondaryCommandBuffers;

	private TypedOutput currentResult;

	/**
	 * `time` and `value` are set by the `timestamp` and `fps` elements and read when a `sample`
	 * ends. A sample that lacks either one reuses the previous sample's value.
	 */
	private TimeSeriesImpl currentTimeSeries;
	private double time;
	private double value;
	private SlidingWindowTimeSeries currentWindow;

	private StreamingResultParser(WorkloadType workloadType, Instant workloadStartInstant) {
		this.workloadType = workloadType;
		this.workloadStartInstant = workloadStartInstant;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		nodeStack.push(qName);
		cdata = "";

		ImmutableMap.Builder<String, String> attributeMap = ImmutableMap.builder();
		for (int i=0;i<attributes.getLength();i++) {
			attributeMap.put(attributes.getQName(i), attributes.getValue(i));
		}
		attributeStack.push(attributeMap.build());

		// Each `monitoring_data` element starts a fresh series and window, replacing any earlier
		// ones.
		switch(qName) {
			case "monitoring_data":
				currentTimeSeries = new TimeSeriesImpl(new FpsSeriesKey());
				currentWindow = new SlidingWindowTimeSeries(new FpsSeriesKey());
			break;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// The parser may hand one element's text on in several pieces; they are joined, and each
		// start tag begins the text anew.
		cdata += new String(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		nodeStack.pop();
		Map<String, String> attributes = attributeStack.pop();

		switch(qName) {
			case "primary_result":
				// Non-numeric text throws `NumberFormatException`, which `parse` turns into a
				// failed result.
				double value = Double.parseDouble(cdata);
				String resultTypeName = attributes.get("result_type");

				// Without a `result_type` attribute, the workload type's name is used.
				if(StringUtils.isEmptyOrNull(resultTypeName)) {
					resultTypeName = workloadType.getName();
				}

				// Names with the `P` suffix map to their plain forms, for example `CloudGateGt1P`
				// becomes `CloudGateGt1`. Names ending in `C` get `ustom` appended, so `XC`
				// becomes `XCustom`.
				switch (resultTypeName) {
					case "CloudGateGt1P":
						resultTypeName = "CloudGateGt1";
						break;
					case "CloudGateGt2P":
						resultTypeName = "CloudGateGt2";
						break;
					case "CloudGatePhysicsP":
						resultTypeName = "CloudGatePhysics";
						break;
				}

				if( resultTypeName.endsWith("C") ) {
					resultTypeName+="ustom";
				}

				ResultType type = TestDb.getResultTypeByCamelCaseName(resultTypeName);

				// The deviation and checksum seen so far are captured. If those elements come
				// later, they are patched in by their own cases.
				currentResult = new TypedOutput(type, value, timeDeviation, checksum);
				outputsBuilder.add(currentResult);
			break;

			case "secondary_result":
				value = Double.parseDouble(cdata);
				// There is no fallback here, so a missing `result_type` causes a
				// `NullPointerException` on `endsWith`, and `parse` reports the whole file as
				// failed.
				resultTypeName = attributes.get("result_type");

			  if( resultTypeName.endsWith("C") ) {
					resultTypeName+="ustom";
				}

			  type = TestDb.getResultTypeByCamelCaseName(resultTypeName);

				outputsBuilder.add(new TypedOutput(type, value, timeDeviation, checksum));
			break;

			case "time_deviation":
				timeDeviation = Double.parseDouble(cdata);

				// `build()` copies only the list and not its elements. Setting the value on each
				// element updates outputs that were already added, and the field covers results
				// that come later.
				for(WorkloadOutput workloadOutput : outputsBuilder.build()) {
					if(workloadOutput instanceof TypedOutput) {
						((TypedOutput)workloadOutput).setDeviation(timeDeviation);
					}
				}
			break;

			case "checksum":
				checksum = cdata;

				for(WorkloadOutput workloadOutput : outputsBuilder.build()) {
					if(workloadOutput instanceof TypedOutput) {
						((TypedOutput)workloadOutput).setChecksum(checksum);
					}
				}
				break;

			case "vendor":
				vendor = cdata;

				for(WorkloadOutput workloadOutput : outputsBuilder.build()) {
					if(workloadOutput instanceof TypedOutput) {
						((TypedOutput)workloadOutput).setVendor(vendor);
					}
				}
			break;

			case "used_secondary_command_buffers":
				usedSecondaryCommandBuffers = cdata;

				for(WorkloadOutput workloadOutput : outputsBuilder.build()) {
					if(workloadOutput instanceof TypedOutput) {
						((TypedOutput)workloadOutput).setUsedSecondaryCommandBuffers(usedSecondaryCommandBuffers);
					}
				}
			break;

			case "monitoring_data":
				// Points still in a partly filled window are flushed before the series is trimmed
				// and emitted.
				if (currentWindow.size() > 0) {
					closeSlidingWindow();
				}

				currentTimeSeries.trim();
				TimeSeriesOutput timeSeriesOutput = new TimeSeriesOutput();

				timeSeriesOutput.setOutputName(currentTimeSeries.getName());
				timeSeriesOutput.setUnit(currentTimeSeries.getUnit());
				timeSeriesOutput.setTimes(currentTimeSeries.getTimes());
				timeSeriesOutput.setValues(currentTimeSeries.getValues());

				outputsBuilder.add(timeSeriesOutput);
			break;

			case "sample":

				// A value of -1.0, or a window already marked closed, flushes the current window
				// first. A -1.0 value then goes straight into the series without averaging.
				boolean close = this.value == -1.0;
				boolean oldWindow = currentWindow.isClosed;

				if (close || oldWindow) {
					closeSlidingWindow();
				}

				if (this.value == -1.0) {
					currentTimeSeries.addPoint(this.time, this.value);
				} else {
					currentWindow.addPoint(this.time, this.value);
					// While the window reports that this time would overflow it, it is flushed,
					// and its last point is carried into a fresh window starting at the next whole
					// second. For example, a last point at 12.4 s reseeds the window at 13.0 s
					// with the same value.
					while(currentWindow.wouldClose(this.time)) {
						// current measurement would overflow the window, take the last measurement in it instead...
						double lastValue = currentWindow.getValueForIndex(currentWindow.size() - 1);
						// ...and make a new window starting at the next time instant
						double nextStart = Math.ceil(currentWindow.getTimeForIndex(currentWindow.size() - 1));
						closeSlidingWindow();
						currentWindow.addPoint(nextStart, lastValue);
					}
					// If the window closed anyway, it is flushed and the current sample is added
					// again to start the new window.
					if (currentWindow.isClosed) {
						closeSlidingWindow();
						// As we've now reset the sliding window, we need to redo the adding of the point
						currentWindow.addPoint(this.time, this.value);
					}
				}
				break;

			case "timestamp":
				ZoneId id = ZoneId.systemDefault();
				String date = cdata;
				// The text is split at its first `.` character. The part before it is parsed as an
				// ISO local date-time in the system default zone, and the part after it is a
				// fraction of a second. Text without a `.` throws and fails the parse.
				LocalDateTime time = LocalDateTime.parse(date.substring(0, date.indexOf('.')));
				double subSeconds = Double.parseDouble("0" + date.substring(date.indexOf('.')));
				ZonedDateTime zoned = ZonedDateTime.of(time, id);
				Instant eventInstant = zoned.withZoneSameInstant(ZoneOffset.UTC).toInstant();
				// `getSeconds` keeps only whole seconds, and the fraction is added back. For
				// example, with a start at 10:00:00, a time of 10:00:05.250 gives 5 + 0.25 = 5.25.
				double secondsInTimeline = Duration.between(workloadStartInstant, eventInstant).getSeconds();

				this.time = secondsInTimeline + subSeconds;
				break;

			case "fps":
				this.value=Double.parseDouble(cdata);
				break;

			case "workload_result":
			default:
			break;
		}
	}

	public void closeSlidingWindow() {
		TimeSeriesImpl weightedAverageSeries = currentWindow.timeWeightedSeries(currentWindow.getStartTime(), currentWindow.getEndTime(), MEASUREMENTS_PER_SECOND);
		currentTimeSeries.addPoints(weightedAverageSeries.getTimes(), weightedAverageSeries.getValues());
		currentWindow.reset();
	}

	/**
	 * If the file cannot be opened, it is deleted and a `RuntimeException` propagates to the
	 * caller. After a successful open, every parse error yields `false` with an empty
	 * `WorkloadRunResult`. In every case the stream is then closed and the file deleted.
	 */
	static public Pair<Boolean, WorkloadRunResult> parse(File tmpFile, WorkloadType workloadType, Instant workloadStartInstant) {
		InputStream stream = null;

		try {
			stream = new FileInputStream(tmpFile);
		} catch (FileNotFoundException e) {
			if( !tmpFile.delete() ) {
				logger.warn("failed to remove temporary result file");
			}
			throw new RuntimeException( e );
		}

		try {
			InputSource source = new InputSource( new InputStreamReader( stream, Charsets.UTF_8 ) );

			StreamingResultParser parser = new StreamingResultParser(workloadType, workloadStartInstant);

			// `setFeature` throws if the parser does not support a feature, and that case is
			// reported as a failed parse.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// do not resolve external entities from result files
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse( source, parser );

			// The result is built only after the whole document has been parsed without error.
			return Pair.makePair(true, parser.getRunResult());
		} catch(RuntimeException ex) {
			logger.trace( ex.getMessage() );
			return Pair.makePair(false, new WorkloadRunResult());
		}catch (Exception e) {
			logger.trace( e.getMessage() );
			return Pair.makePair(false, new WorkloadRunResult());
		} finally {
			try {
				stream.close();
			} catch (IOException ignore) { }
			if( !tmpFile.delete() ) {
				logger.warn("failed to remove temporary result file");
			}
		}
	}

	/**
	 * The status is always `SUCCESS` and the version is always `1.0`. The start and end timestamps
	 * are newly constructed objects rather than values read from the file.
	 */
	private WorkloadRunResult getRunResult() {
		WorkloadRunResult runResult = new WorkloadRunResult();

		runResult.setStatus(new WorkloadStatus(WorkloadStatus.WorkloadStatusCode.SUCCESS, "SUCCESS"));
		runResult.setOutputs(outputsBuilder.build());
		runResult.setWorkload(new WorkloadMetadata(workloadType.getName(), new Version("1.0")));
		runResult.setStartTime( new WorkloadTimestamp() );
		runResult.setEndTime( new WorkloadTimestamp() );

		logger.trace("result parsing completed");

		return runResult;
	}
}
