/*
 * Starts a looped stress run of a named test through a websocket API. The path segment is resolved
 * to a test through the test database. The product state, derived from the client state, supplies
 * that test's first benchmark. If that benchmark has no advanced-license problem it is run;
 * otherwise an error is broadcast and a bad-request reply goes to the calling socket.
 */
package com.nornetec.choros.apis;

import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.impl.InfoItemImpl;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.InfoItemType;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.choros.model.state.BenchmarkProblem;
import com.nornetec.choros.model.state.BenchmarkTestState;
import com.nornetec.choros.model.state.ProductState;
import com.nornetec.choros.server.SocketRequest;
import com.nornetec.choros.service.ProductStateService;
import com.nornetec.choros.util.ApplicationData;
import com.nornetec.choros.util.BenchmarkRunUtil;
import com.google.common.collect.ImmutableMap;

import fi.iki.elonen.NanoWebSocketServer;

import java.time.OffsetDateTime;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Runs a GPU stress test with benchmark properties.
 */
@Component
public class StressTestApi extends BaseApi {

    @Autowired
    private ProductStateService productStateService;
    @Autowired
    private ChopsApi chopsApi;
    @Autowired
    private BenchmarkRunUtil benchmarkRunUtil;

    @PostConstruct
    public void registerApis() {
        // The path template binds one text segment under the key testName, which runTest reads
        // back from pathParams.
        addApi(this::runTest, "/{testName:text}");
    }


    public void runTest(NanoWebSocketServer.WebSocket socket, SocketRequest request, PathParamMap<String, Object> pathParams) {
        String testName = (String) pathParams.get("testName");
        TestAndPresetType testAndPresetType = TestDb.getTestByJavaConstantName(testName);

        ProductState productState = productStateService.getProductState(chopsApi.getChopsClient().getState());
        BenchmarkTestState benchmark = productState.findFirstBenchmarkForTest(testAndPresetType);
        // When the license problem is present, control skips the else branch and reaches
        // badRequest, so the caller gets both the broadcast error and a bad-request reply.
        if (benchmark.getProblems().contains(BenchmarkProblem.ADVANCED_LICENSE_REQUIRED)) {
            broadcastError("RUN_FAILED_PERMISSIONS_NOT_MET");
        } else {
            log.info("starting benchmark {}", testAndPresetType);
            log.info("path parameters {}", JsonUtil.serializeObjectToPrettyJsonString(pathParams));
            log.info("request parameters {}", JsonUtil.serializeObjectToPrettyJsonString(request.getParameters()));

            // The run state is built from the request parameters first, and the three settings
            // below are applied on top of it: looping on, a loop count of 2, and a single GPU.
            BenchmarkRunState runState = benchmarkRunUtil.getRunState(testAndPresetType, ApplicationData.getVersion().getBitness(), request.getParameters());
            runState.setSetting(new ConcreteSetting(SettingType.LOOP, true));
            runState.setSetting(new ConcreteSetting(SettingType.LOOP_COUNT, 2));
            runState.setSetting(new ConcreteSetting(SettingType.GPU_COUNT, 1));

            runState.getApplicationInfo().setInfo(new InfoItemImpl(InfoItemType.BENCHMARK_START_TIME, OffsetDateTime.now().toString()));

            // All callbacks are no-ops, so progress, completion and run errors are not reported
            // from this method.
            benchmarkRunUtil.runBenchmark(runState, ImmutableMap.of(), false, false,
                    (updateModel, filter) -> {}, () -> {}, runErrors -> {}, null);
            // Returning here keeps a started run from also receiving badRequest.
            return;
        }

        badRequest(socket);
    }

}
