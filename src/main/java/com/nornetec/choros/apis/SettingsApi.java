/*
 * Answers a websocket request for the settings of one test. The path segment is looked up in
 * TestDb by its Java constant name, ProductStateService supplies that test's settings, and they
 * are returned as SETTINGS together with the given name.
 */
package com.nornetec.choros.apis;

import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.choros.model.type.ChorosMessageType;
import com.nornetec.choros.server.SocketRequest;
import com.nornetec.choros.service.ProductStateService;
import com.google.common.collect.ImmutableMap;

import fi.iki.elonen.NanoWebSocketServer;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SettingsApi extends BaseApi {

    @Autowired
    private ProductStateService productStateService;

    @PostConstruct
    public void init() {
        addApi(this::settings, "/{testAndPreset:text}");
    }

    public void settings(final NanoWebSocketServer.WebSocket socket,
                         final SocketRequest request,
                         final PathParamMap<String, Object> pathParams) {

        // The single path segment is used both as the echoed testName and as the TestDb constant
        // name.
        final String testName = (String)pathParams.get("testAndPreset");

        // Replied under the request's message id as a map with the keys testName and settings.
        jsonResult(socket, request.getMessageId(), ChorosMessageType.SETTINGS,
                ImmutableMap.of(
                        "testName", testName,
                        "settings", this.productStateService
                                .getSettings(TestDb.getTestByJavaConstantName(testName)))
        );
    }

}
