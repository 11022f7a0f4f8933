/*
 * Exposes the product state over websocket through a route that returns it, a route that sets or
 * clears a license-type override, and a broadcast for pushes. The state is never cached here; each
 * call asks ProductStateService to compute it from the current state of the chops client obtained
 * through ChopsApi. LicenseApi reuses getProductState to resend the state after developer license
 * changes.
 */
package com.nornetec.choros.apis;

import com.nornetec.choros.model.state.ProductState;
import com.nornetec.choros.model.type.ChorosMessageType;
import com.nornetec.choros.model.type.LicenseType;
import com.nornetec.choros.server.SocketRequest;
import com.nornetec.choros.service.ProductStateService;

import fi.iki.elonen.NanoWebSocketServer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProductStateApi extends BaseApi {

    /**
     * Constructor injection assigns both fields before the routes are registered, so they are set
     * by the time any handler runs.
     */
    private final ProductStateService productStateService;
    private final ChopsApi chopsApi;

    @Autowired
    public ProductStateApi(ProductStateService productStateService,
                           ChopsApi chopsApi) {

        this.productStateService = productStateService;
        this.chopsApi = chopsApi;

        addApi(this::productState, "/");
        addApi(this::overrideLicenseType, "/override/{licenseType:text}");
    }

    public void productState(final NanoWebSocketServer.WebSocket socket,
                             final SocketRequest request,
                             final PathParamMap<String, Object> pathParams) {

        final ProductState productState =
                productStateService.getProductState(this.chopsApi.getChopsClient().getState());

        jsonResult(socket, request.getMessageId(), ChorosMessageType.PRODUCT_STATE, productState);
    }

    public ProductState getProductState() {
        return productStateService.getProductState(this.chopsApi.getChopsClient().getState());
    }


    public void overrideLicenseType(final NanoWebSocketServer.WebSocket socket,
                       final SocketRequest request,
                       final PathParamMap<String, Object> pathParams) {

        LicenseType licenseType = null;

        // an unknown license type clears the override
        try {
            // valueOf needs an exact constant name. A missing parameter also makes valueOf throw,
            // so both cases leave null.
            licenseType = LicenseType.valueOf((String) pathParams.get("licenseType"));
        } catch (final Exception e) {
        }

        this.productStateService.setOverrideLicenseType(licenseType);

        // Replies through productState, so the answer carries the request's message id and
        // reflects the new override.
        this.productState(socket, request, pathParams);
    }

    @Override
    public String toString() {
        return this.getClass().getName();
    }

    /**
     * Broadcasts with message id 0, as there is no request to answer.
     */
    public void stateUpdated() {
        this.broadcastJsonResult(
                0L,
                ChorosMessageType.PRODUCT_STATE,
                productStateService.getProductState(this.chopsApi.getChopsClient().getState()));
    }

}
