/*
 * Handles the license websocket routes: reporting license state, activating a key, unregistering a
 * key and obtaining a Steam key for a license class. Key changes go to LicenseKeyService. On
 * success, ClientStateService first updates settings for the new overall license type, then a
 * CLIENT_STATE combining the client state with the fresh license state goes to the requesting
 * socket. A failed validation is returned as LICENSE_VALIDATION carrying the service's result.
 * Every reply here uses message id 0 rather than the request's id, and register also resends
 * ProductStateApi's product state when a developer license is gained or lost.
 */
package com.nornetec.choros.apis;

import com.nornetec.choros.model.license.LicenseClass;
import com.nornetec.choros.model.online.LicenseValidationResult;
import com.nornetec.choros.model.state.ClientState;
import com.nornetec.choros.model.state.LicenseState;
import com.nornetec.choros.model.type.ChorosMessageType;
import com.nornetec.choros.model.type.LicenseType;
import com.nornetec.choros.server.SocketRequest;
import com.nornetec.choros.service.ClientStateService;
import com.nornetec.choros.service.LicenseKeyService;
import com.nornetec.choros.service.ProductStateService;
import com.nornetec.choros.steam.service.SteamService;
import com.nornetec.choros.util.ApplicationData;
import com.nornetec.choros.util.LicenseUtil;

import fi.iki.elonen.NanoWebSocketServer;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LicenseApi extends BaseApi {

    @Autowired
    LicenseKeyService licenseKeyService;

    @Autowired
    ClientStateService clientStateService;

    @Autowired
    ProductStateService productStateService;

    @Autowired
    SteamService steamService;

    @Autowired
    ProductStateApi productStateApi;

    @PostConstruct
    public void registerApi() {
        addApi(this::status, "/status");
        addApi(this::register, "/{licenseKey:text}/register");
        addApi(this::unregister, "/{licenseClass:text}/{licenseKey:text}/unregister");
        addApi(this::getKey, "/{licenseClass:text}/getkey");
    }


    public void register(final NanoWebSocketServer.WebSocket webSocket,
                         final SocketRequest request,
                         final PathParamMap<String, Object> pathParams) {

        // Without a licenseKey path parameter, the request is answered with badRequest and nothing
        // reaches the license service.
        if (!pathParams.containsKey("licenseKey")) {
            log.error("invalid license register request, licenseKey or licenseClass missing");
            badRequest(webSocket);
        } else {

            // Surrounding whitespace is trimmed, so a key pasted with spaces still activates.
            final String licenseKey = ((String) pathParams.get("licenseKey")).trim();
            // Captured before activation because activateLicenseKey can change the overall type.
            // Comparing the before and after values is what detects leaving developer status.
            final boolean wasDevKey =
                    licenseKeyService.getOverallLicenseType() == LicenseType.DEVELOPER;

            log.trace("license register request for key {}",
                    LicenseUtil.getScrambledMessage(licenseKey));

            final String installationId = ApplicationData.getInstallationId();
            // Activation is tied to this installation's id.
            final LicenseValidationResult validationResult =
                                    licenseKeyService.activateLicenseKey(licenseKey,
                                            installationId);


            if (validationResult.isValid()) {

                // Settings are adjusted to the new license type before the client state is read,
                // so the state sent next already includes them.
                clientStateService.updateSettingsByLicenseType(
                        licenseKeyService.getOverallLicenseType());

                final ClientState newClientState =
                        clientStateService.getClientState().change(
                                licenseKeyService.getLicenseState());

                // The stored client state is combined with the current license state through
                // change and sent without echoing the request id.
                this.jsonResult(webSocket, 0L, ChorosMessageType.CLIENT_STATE, newClientState);

                final LicenseType licenseType = licenseKeyService.getOverallLicenseType();

                // a change to or from a developer license also changes the product state
                if (wasDevKey || licenseType == LicenseType.DEVELOPER) {
                    this.jsonResult(webSocket, 0L, ChorosMessageType.PRODUCT_STATE,
                            productStateApi.getProductState());
                }

            } else {

                // On failure the client receives the validation result itself instead of a client
                // state.
                jsonResult(webSocket, 0L, ChorosMessageType.LICENSE_VALIDATION, validationResult);
            }
        }
    }

    public void unregister(final NanoWebSocketServer.WebSocket socket,
                           final SocketRequest request,
                           final PathParamMap<String, Object> pathParams) {

        final String installationId = ApplicationData.getInstallationId();
        // Stays null when the path has no licenseClass or its text is not an exact LicenseClass
        // constant name. The null is then passed on to unregisterKey.
        LicenseClass licenseClass = null;

        if (pathParams.containsKey("licenseClass")) {
            try {
                licenseClass = LicenseClass.valueOf((String) pathParams.get("licenseClass"));

            } catch (final Exception e) {
                log.error("could not parse license class from value {}",
                        LicenseUtil.getScrambledMessage(pathParams.get("licenseKey").toString()));
            }
        }

        final String licenseKey = (String) pathParams.get("licenseKey");

        log.trace("license unregister request for key {}",
                LicenseUtil.getScrambledMessage(licenseKey));

        // Unregistering uses this installation's id, mirroring activation in register.
        final LicenseValidationResult validationResult =
                licenseKeyService.unregisterKey(licenseClass, licenseKey, installationId);

        // Follows the same success path as register but without the developer check, so the
        // product state is not resent here.
        if (validationResult.isValid()) {

            clientStateService.updateSettingsByLicenseType(
                    licenseKeyService.getOverallLicenseType());

            final ClientState newClientState = clientStateService.getClientState()
                    .change(licenseKeyService.getLicenseState());
            this.jsonResult(socket, 0L, ChorosMessageType.CLIENT_STATE, newClientState);

        } else {

            jsonResult(socket, 0L, ChorosMessageType.LICENSE_VALIDATION, validationResult);
        }
    }


    /**
     * Ignores the request and its path parameters and answers with the current license state.
     */
    public void status(final NanoWebSocketServer.WebSocket socket,
                       @SuppressWarnings("unused") final SocketRequest request,
                       @SuppressWarnings("unused")
                                final PathParamMap<String, Object> pathParams) {

        final LicenseState licenseState = licenseKeyService.getLicenseState();

        jsonResult(socket, 0L, ChorosMessageType.LICENSE_STATE, licenseState);
    }

    public void getKey(final NanoWebSocketServer.WebSocket socket,
                       @SuppressWarnings("unused") final SocketRequest request,
                       @SuppressWarnings("unused")
                        final PathParamMap<String, Object> pathParams) {

        // As in unregister, an unknown or absent class leaves null, which is still passed to
        // getOrCreateSteamKey.
        LicenseClass licenseClass = null;

        if (pathParams.containsKey("licenseClass")) {
            try {
                licenseClass = LicenseClass.valueOf((String) pathParams.get("licenseClass"));
            } catch (final Exception e) {
                log.error("could not parse license class from value {}",
                        pathParams.get("licenseClass"));
            }
        }

        log.debug("new {} licensekey request", licenseClass);

        // The service gets the Steam ticket and whether this is a Steam installation. The returned
        // flag says whether a new key arrived and is only logged.
        final boolean updated = this.licenseKeyService
                .getOrCreateSteamKey(licenseClass,
                        this.steamService.getTicket(),
                        ApplicationData.isSteamInstallation());

        log.debug("new key was received = {}", updated);

        // The client state is sent whether or not a key was received, so the client always sees
        // the current license state.
        final ClientState newClientState = clientStateService.getClientState()
                .change(licenseKeyService.getLicenseState());
        this.jsonResult(socket, 0L, ChorosMessageType.CLIENT_STATE, newClientState);
    }

}
