package com.teldebex.allplay.soundstage.model;

/**
 * One input (AUX, HDMI...) of one speaker; selected when it is the active input of the zone's
 * lead speaker.
 */
public class InputModeItem implements ContentListItem {

    private static final long serialVersionUID = -1484707452659616093L;

    private final String mPlayerId;
    private final String mPlayerDisplayName;
    private final String mInputName;
    private boolean mSelected;

    public InputModeItem(String playerId, String playerDisplayName, String inputName) {
        mPlayerId = playerId;
        mPlayerDisplayName = playerDisplayName;
        mInputName = inputName;
    }

    public String getPlayerDisplayName() {
        return mPlayerDisplayName;
    }

    public String getInput() {
        return mInputName;
    }

    /**
     * The input's name.
     */
    @Override
    public String getTitle() {
        return mInputName;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }
}
