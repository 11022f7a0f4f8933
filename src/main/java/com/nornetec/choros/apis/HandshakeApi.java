package com.nornetec.choros.apis;

import org.springframework.stereotype.Component;

/**
 * The service the server maps at /v1/handshake. It registers no handlers, so every request to it gets a
 * bad request.
 */
@Component
public class HandshakeApi extends BaseApi {
}
