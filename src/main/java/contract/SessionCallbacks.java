package contract;

import model.VoiceMessage;

/**
 * What the radio session tells the main screen; calls may come from any thread.
 */
public interface SessionCallbacks {
    void showIncomingInvite(int requestId, String text);

    void onProStatusChanged();

    void requestAdRefresh();

    void showMessageFrom(VoiceMessage message);

    /**
     * editing is true when a rename was refused. It is false when the connect was refused because
     * of the name.
     */
    void setPendingNickname(String name, boolean editing);

    void setCurrentMessage(VoiceMessage message);

    void showToastMessage(String text);

    void requestRefresh();

    void updateTalkProgress();

    void selectRoom(int roomIndex);

    void showPromptDialog();

    void showTimerDialog(PeerRequest request, String title, String peerId);

    void updateActionText();

    void sendVoiceMessage(VoiceMessage message);

    void setTransmitting(boolean transmitting);
}
