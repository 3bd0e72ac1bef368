package ata.core.managers;

import android.os.Bundle;

import ata.core.ATAApplication;
import ata.core.clients.Client;

import java.util.Arrays;
import java.util.List;

public class GDPRManager extends BaseRemoteManager {

    /**
     * Static, so each new instance replaces the URL used by every instance.
     */
    private static String API_URL;

    private int gdprLastMessageId;
    private boolean showGDPRDialog;

    public GDPRManager(Client client, final String api_url) {
        super(client);
        GDPRManager.API_URL = api_url;
        // Starts at 0, so nothing counts as accepted until setGdprLastMessageId or
        // sendGDPRAcceptance runs.
        gdprLastMessageId = 0;
    }

    public boolean hasAcceptedGDPRDiaog() {
        // Acceptance of a message version at least as new as the current one counts as accepted.
        return gdprLastMessageId >= getGDPRMessageVersion();
    }

    /**
     * Checks if the user's locale country is in Europe.
     *
     * @return True if the locale is in Europe
     */
    public boolean isEuropean() {
        // Country codes of EU members plus CH and GB, compared against the locale country and not
        // the user's location.
        List<String> europeCountries = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ",
                "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT",
                "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "CH", "GB");
        return europeCountries.contains(ATAApplication.sharedApplication.getResources()
                .getConfiguration().locale.getCountry());
    }

    public void sendGDPRAcceptance() {
        //Set lastGDPR to accept
        gdprLastMessageId = getGDPRMessageVersion();

        Bundle params = new Bundle();
        params.putInt("message_id", getGDPRMessageVersion());
        client.performRemoteCall(API_URL + "/message_accepted/", params, null);
    }

    public void setGdprLastMessageId(int gdprLastMessageId) {
        this.gdprLastMessageId = gdprLastMessageId;
    }

    public void setShowGDPRDialog(boolean showGDPRDialog) {
        this.showGDPRDialog = showGDPRDialog;
    }

    public boolean shouldShowGDPRDialog() {
        // Show only for a newer message version, and only for European
        // users or when the dialog is forced

        return getGDPRMessageVersion() > gdprLastMessageId && (isEuropean() || showGDPRDialog);
    }

    /**
     * Getting gdpr message version, increase this number so the dialog gets
     * displayed
     *
     * @return Message version
     */
    private int getGDPRMessageVersion() {
        // Raising this value shows the dialog again to users who accepted an older version.
        return 2;
    }

    public String getGDPRMessage(int gameId) {
        if (gameId == 1) {
            return "To serve offers, we need to let our advertisers know about you. " +
                    "Do you allow us to pass along your information to our partners, " +
                    "who maintain a profile of you and provide targeted advertising?";
        } else if (gameId == 3) {
            return "To serve offers and video rewards, we need to let our advertisers know about you. "
                    + "Do you allow us to pass along your information to our partners, "
                    + "who maintain a profile of you and provide targeted advertising?\n\n"
                    + "You can disable video rewards from the Settings menu at any time.";
        }

        // Any other game id gives an empty message.
        return "";
    }
}
