/*
 * Opens a result package from bytes. It reads them once, splits the zip into named entries, and
 * parses whichever of the run state, system information and monitoring entries are present.
 * rawMonitoringData is public and static so ResultPackageWriter can turn the same CSV into numeric
 * series before it calculates scores. Read and XML parse errors both surface as
 * IllegalArgumentException naming the package.
 */
package com.nornetec.arielle.resultpackage.impl;

import com.nornetec.arielle.csv.CsvReader;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.monitoring.MonitoringData;
import com.nornetec.arielle.monitoring.Series;
import com.nornetec.arielle.monitoring.SeriesKey;
import com.nornetec.arielle.monitoring.VariableType;
import com.nornetec.arielle.resultpackage.ResultPackageOpenService;
import com.nornetec.arielle.resultpackage.ResultPackageWriter;
import com.nornetec.arielle.serialization.xml.impl.JavaxDomResultXmlSerializerImpl;
import com.nornetec.arielle.util.XmlUtil;
import com.nornetec.arielle.util.ZipUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteSource;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

public class ResultPackageOpenServiceImpl implements ResultPackageOpenService {

    @Override
    public ResultPackageAsModelsFromZip openZip(ByteSource source, Product product, String name) {
        // The product is not used; the result depends only on the bytes and the name.
        return openZip(source, name);
    }

    /**
     * A package without a run state entry gives a null run state, one without system information a
     * null document and one without monitoring data no samples.
     */
    @Override
    public ResultPackageAsModelsFromZip openZip(ByteSource source, String name) {
        try {
            // The bytes are read once and reused both for reading the zip and as the kept
            // original, so the source is consumed a single time.
            byte[] original = source.read();
            ImmutableMap<String, byte[]> entries = ZipUtil.readEntries(ByteSource.wrap(original));
            byte[] runStateXml = entries.get(ResultPackageWriter.RUN_STATE_ENTRY);
            BenchmarkRunState runState = runStateXml == null ? null
                    : new JavaxDomResultXmlSerializerImpl().deserializeDocumentInvalid(
                            XmlUtil.streamToDocument(new ByteArrayInputStream(runStateXml)));
            byte[] systemInfoXml = entries.get(ResultPackageWriter.SYSTEM_INFO_ENTRY);
            Document systemInfo = systemInfoXml == null ? null : XmlUtil.streamToDocument(new ByteArrayInputStream(systemInfoXml));
            // A missing monitoring entry becomes an empty array rather than null, so the model's
            // getMonitoringData always has an array to clone.
            byte[] monitoring = entries.getOrDefault(ResultPackageWriter.MONITORING_ENTRY, new byte[0]);
            return new ResultPackageAsModelsFromZip(name, original, runState, systemInfo, monitoring, rawMonitoringData(monitoring));
        } catch (IOException | SAXException e) {
            // The cause is kept, so the underlying I/O or SAX failure stays visible.
            throw new IllegalArgumentException("Not a result package: " + name, e);
        }
    }

    /**
     * The numeric samples of each monitoring series by series name; events are left out, and so
     * are cells that are not numbers.
     */
    public static ImmutableMap<String, ImmutableList<Double>> rawMonitoringData(byte[] csv) throws IOException {
        MonitoringData data = new CsvReader(new ByteArrayInputStream(csv)).parseMonitoringData(Integer.MAX_VALUE);
        ImmutableMap.Builder<String, ImmutableList<Double>> raw = ImmutableMap.builder();
        for (Map.Entry<SeriesKey, Series> entry : data.getSeriesMap().entrySet()) {
            // EVENTS series are skipped, so no entry with their name appears in the map.
            if (entry.getKey().getVariableType() == VariableType.EVENTS) {
                continue;
            }
            ImmutableList.Builder<Double> values = ImmutableList.builder();
            for (int i = 0; i < data.getSampleCount(); i++) {
                String cell = entry.getValue().getValue(i);
                // Null cells (rows without a sample) and cells that Double.parseDouble rejects are
                // dropped. A list can therefore be shorter than the sample count, and its
                // positions don't match row numbers: "60", null, "x", "58" give [60.0, 58.0]. Text
                // such as "NaN" parses and is kept.
                if (cell != null) {
                    try {
                        values.add(Double.parseDouble(cell));
                    } catch (NumberFormatException e) {
                        // not a number: not a sample
                    }
                }
            }
            // Keys are series names. Two series with the same name make build throw
            // IllegalArgumentException, because ImmutableMap allows no duplicate keys.
            raw.put(entry.getKey().getName(), values.build());
        }
        return raw.build();
    }
}
