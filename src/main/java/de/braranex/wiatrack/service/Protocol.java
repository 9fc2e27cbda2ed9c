/*
 * Contract that CommunicationRunnable3 drives: initialize after connecting, getMessageToSend
 * polled each pass, handleMessageSent after each successful write, parseAnswer with received
 * bytes, and handleCommunicationError before a reconnect.
 */
package de.braranex.wiatrack.service;

import de.braranex.wiatrack.model.WiaTrackerLocation;

public interface Protocol {
    static final String HELPER_FILE_NAME = "trace.txt";

    void initialize();

    boolean isInitialized();

    boolean isSocketTimeout();

    boolean needsReply();

    boolean isReadyForMessaging();

    byte[] getMessageToSend();

    void parseAnswer(byte[] answer);

    boolean isHaveNewTextMessageToSend();

    void setHaveNewTextMessageToSend(boolean haveNewTextMessageToSend);

    boolean supportsTextMessages();

    boolean canSendMultipleLocations();

    boolean canReceiveMessagesFromServer();

    void handleMessageSent();

    void handleCommunicationError();

    byte[] getDummyCelloMessage();

    void saveLocation(WiaTrackerLocation location);

    void addProtocolEventListener(ProtocolEventListener protocolEventListener);

    void removeProtocolEventListener(ProtocolEventListener protocolEventListener);

    void shutdown();
}
