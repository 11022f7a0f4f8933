/*
 * Serves the client-state websocket routes: reading the client state, resetting or persisting
 * application settings, toggling HPET through ApplicationData, and adding a message to the ignore
 * list. Each handler reads from ClientStateService or MessageService and answers on the requesting
 * socket with a CLIENT_STATE or IGNORED_MESSAGES_UPDATE result tagged with the request's message
 * id. stateUpdated is the push side: it broadcasts the same CLIENT_STATE payload without a request
 * to answer.
 */
package com.nornetec.choros.apis;

import com.nornetec.arielle.model.structure.SettingTemplate;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.choros.model.state.ClientState;
import com.nornetec.choros.model.type.ChorosMessageType;
import com.nornetec.choros.server.SocketRequest;
import com.nornetec.choros.service.ClientStateService;
import com.nornetec.choros.service.MessageService;
import com.nornetec.choros.util.ApplicationData;
import com.google.common.collect.ImmutableList;

import fi.iki.elonen.NanoWebSocketServer;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ClientStateApi extends BaseApi {

    @Autowired
    private ClientStateService clientStateService;

    @Autowired
    private MessageService messageService;

    /**
     * Registration runs in the constructor, before Spring injects the autowired fields. That works
     * only because the method references use clientStateService and messageService when a request
     * arrives, not when they are registered.
     */
    public ClientStateApi() {
        addApi(this::clientState, "/");
        addApi(this::resetSettings, "/reset");
        addApi(this::persistSettings, "/persist");
        addApi(this::enableHpet, "/enableHpet");
        addApi(this::disableHpet, "/disableHpet");
        addApi(this::ignoreMessageById, "/ignoreById");
    }

    public void clientState(final NanoWebSocketServer.WebSocket socket,
                            final SocketRequest request,
                            final PathParamMap<String, Object> pathParams) {

        final ClientState clientState = clientStateService.getClientState();

        jsonResult(socket, request.getMessageId(), ChorosMessageType.CLIENT_STATE, clientState);
    }

    public void persistSettings(final NanoWebSocketServer.WebSocket socket,
                                final SocketRequest request,
                                final PathParamMap<String, Object> pathParams) {

        final Map<String, Object> parameters = request.getParameters();
        // The settings parameter arrives as generic JSON-decoded data. It is serialized back to
        // text here and then deserialized as SettingTemplate[] to get typed templates.
        final String json = JsonUtil.serialize(parameters.get("settings"));

        log.debug("persisting settings {}", json);

        final ImmutableList<SettingTemplate> settings =
                ImmutableList.copyOf(JsonUtil.deserialize(json, SettingTemplate[].class));

        // Compared before storing, because afterwards the stored settings would already hold the
        // new language. getLanguage yields "" when there is no LANGUAGE setting, so two lists
        // without one count as unchanged. For example, stored "en" and incoming "de" gives true.
        final boolean languageChanged = !getLanguage(settings).equals(getLanguage(
                clientStateService.getClientState().getApplicationSettings()));

        this.clientStateService.storeApplicationSettings(settings);

        // Only a language change gets an answer, which is the full client state. Otherwise the
        // request gets no reply at all.
        if (languageChanged) {
            jsonResult(socket,
                    request.getMessageId(), ChorosMessageType.CLIENT_STATE,
                    clientStateService.getClientState());
        }
    }

    public void resetSettings(final NanoWebSocketServer.WebSocket socket,
                              final SocketRequest request,
                              final PathParamMap<String, Object> pathParams) {

        this.clientStateService.resetApplicationSettings();

        // The client state is fetched after the reset, so the reply reflects the restored
        // settings.
        jsonResult(socket, request.getMessageId(), ChorosMessageType.CLIENT_STATE,
                clientStateService.getClientState());
    }

    @SuppressWarnings("unused")
    public void enableHpet(final NanoWebSocketServer.WebSocket socket,
                           final SocketRequest request,
                           final PathParamMap<String, Object> pathParams) {
        ApplicationData.openHpetHandler("--disable");
    }

    @SuppressWarnings("unused")
    public void disableHpet(final NanoWebSocketServer.WebSocket socket,
                            final SocketRequest request,
                            final PathParamMap<String, Object> pathParams) {
        ApplicationData.openHpetHandler("--enable");
    }


    /**
     * Broadcasts the current client state unprompted, with message id 0 since there is no request
     * to answer.
     */
    public void stateUpdated() {

        this.broadcastJsonResult(0L, ChorosMessageType.CLIENT_STATE, clientStateService.getClientState());
    }

    public void ignoreMessageById(final NanoWebSocketServer.WebSocket socket,
                                  final SocketRequest request,
                                  final PathParamMap<String, Object> pathParams) {

        // The ignore list is kept in a JSON file under the local application data folder, at
        // UL/<product name>/ignored_messages.json, so each product has its own list.
        final Path pathToIgnoredMessagesFile = Paths.get(ApplicationData.getLocalAppData(),
                "UL",
                ApplicationData.getProduct().getName(), "ignored_messages.json");
        final Map<String, Object> parameters = request.getParameters();

        // The cast requires the id parameter to be a string; any other type throws
        // ClassCastException.
        final String id = (String)parameters.get("id");

        messageService.addMessageToBeIgnored(id, pathToIgnoredMessagesFile);
        // The reply carries the whole updated id list read back from the file, not just the added
        // id.
        jsonResult(socket,
                request.getMessageId(),
                ChorosMessageType.IGNORED_MESSAGES_UPDATE,
                messageService.getIgnoredMessageIds(pathToIgnoredMessagesFile));
    }


    @Override
    public String toString() {
        return this.getClass().getName();
    }

    /**
     * Returns the string value of the first LANGUAGE setting and ignores later LANGUAGE entries.
     * It returns "" when there is none.
     */
    private String getLanguage(Iterable<SettingTemplate> settings) {
        String settingValue = "";
        for (SettingTemplate setting : settings) {
            if (setting.getType() == SettingType.LANGUAGE) {
                settingValue = setting.getStringValue();
                break;
            }
        }
        return settingValue;
    }
}
