/*
 * Answers a start-query request by broadcasting the system information and then the product state
 * derived from the client state, both tagged with the request's message id. A lock lets only one
 * query run at a time.
 */
package com.nornetec.choros.apis;

import com.nornetec.choros.model.state.ProductState;
import com.nornetec.choros.model.type.ChorosMessageType;
import com.nornetec.choros.server.SocketRequest;
import com.nornetec.choros.service.ProductStateService;
import com.nornetec.choros.service.SystemInfoService;
import com.google.common.collect.ImmutableMap;

import fi.iki.elonen.NanoWebSocketServer;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Request and respond with system information.
 */
@Component
public class SystemInfoApi extends BaseApi {

    @Autowired
    private SystemInfoService systemInfoService;
    @Autowired
    private ProductStateService productStateService;
    @Autowired
    private ChopsApi chopsApi;
    /**
     * Shared by all callers of startQuery; the tryLock below keeps overlapping requests from
     * blocking.
     */
    private Lock siQueryLock = new ReentrantLock();

    @PostConstruct
    public void init() {
        addApi(this::startQuery, "/startQuery");
    }

    public void startQuery(NanoWebSocketServer.WebSocket socket, SocketRequest request, PathParamMap<String, Object> pathParams) {
        // A request that arrives while another query holds the lock returns at once and gets no
        // reply of its own.
        if (!siQueryLock.tryLock()) {
            return;
        }
        try {
            broadcastJsonResult(request.getMessageId(), ChorosMessageType.SYSTEM_INFO, ImmutableMap.of("systeminfo", systemInfoService.getSystemInfo()));
            ProductState productState = productStateService.getProductState(chopsApi.getChopsClient().getState());
            broadcastJsonResult(request.getMessageId(), ChorosMessageType.PRODUCT_STATE, productState);
        } finally {
            // Unlocking in finally keeps a failing service call from leaving the lock held, which
            // would silence every later query.
            siQueryLock.unlock();
        }
    }
}
