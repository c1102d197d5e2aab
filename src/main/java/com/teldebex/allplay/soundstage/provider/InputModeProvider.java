/*
 * Builds a flat list of input-selector entries for the zone that PlayToManager reports as current,
 * one InputModeItem per input of each player in that zone that supports input selection.
 * getContent is the only working entry point: it requires an InputModeSearchRequest and reads
 * everything live from the zone and its players, keeping no state of its own beyond the shared
 * instance. Only the lead player's active input is flagged as selected, so a caller can show which
 * input the zone is using. searchContent returns null.
 */
package com.teldebex.allplay.soundstage.provider;

import android.content.Context;
import android.util.Log;

import com.teldebex.allplay.soundstage.exception.ContentProviderException;
import com.teldebex.allplay.soundstage.manager.PlayToManager;
import com.teldebex.allplay.soundstage.model.ContentList;
import com.teldebex.allplay.soundstage.model.DataList;
import com.teldebex.allplay.soundstage.model.IContentAction;
import com.teldebex.allplay.soundstage.model.IContentModel;
import com.teldebex.allplay.soundstage.model.InputModeItem;
import com.teldebex.allplay.soundstage.model.InputModeSearchRequest;
import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.util.List;

public class InputModeProvider implements IInputModeProvider {
    private static final String TAG = "InputModeProvider";

    /**
     * Created on the first getInstance call and then returned on every later call.
     */
    private static InputModeProvider sInstance;

    /**
     * Get a singleton instance of the InputModeProvider.
     * 
     * @return {@link InputModeProvider}
     */
    public static InputModeProvider getInstance() {
        // Checked once outside the lock to skip synchronization after creation, and again inside
        // it so a thread that waited while another created the instance does not create a second
        // one.
        if (sInstance == null) {
            synchronized (InputModeProvider.class) {
                if (sInstance == null) {
                    sInstance = new InputModeProvider();
                }
            }
        }
        return sInstance;
    }

    @Override
    public IContentModel getContent(final Context context,
            final IContentAction contentRequest,
            final IContentModel modelToAppendTo)
            throws ContentProviderException {
        // instanceof is false for null, so a null request is rejected here as well as any other
        // request type.
        if (!(contentRequest instanceof InputModeSearchRequest)) {
            throw new ContentProviderException(
                    "contentAction is not a InputModeSearchRequest");
        }

        // Stays null, and is returned as null, when there is no current zone or the zone lacks
        // input selection, so callers must handle a null model rather than an empty list;
        // modelToAppendTo is not used, and results always go into a new ContentList.
        IContentModel contentResult = null;

        PlayToManager mgr = PlayToManager.getInstance();

        Zone currentZone = mgr.getCurrentZone();

        // check if current zone supports input selector mode
        if (currentZone != null && currentZone.isInputSelectorModeSupported()) {
            contentResult = new ContentList();
            DataList listResult = ((ContentList) contentResult).getDataList();

            // get all players
            List<Player> playerList = currentZone.getPlayers();

            for (Player player : playerList) {
                if (player.isInputSelectorModeSupported()) {
                    // Compared with the zone's lead player so that the selected flag below is only
                    // ever set on that player's entries.
                    boolean bIsLead = player.equals(currentZone.getLeadPlayer());

                    if (bIsLead) {
                        Log.e(TAG, "[getContent] leadPlayer="
                                + player.getDisplayName() + " input="
                                + player.getActiveInputSelector());
                    }

                    // get playerInputList

                    List<String> playerInputList = player
                            .getInputSelectorList();

                    // create the input mode items
                    for (String input : playerInputList) {
                        // One item per player and input pair: a zone with two capable players
                        // offering three and two inputs yields five items, and the same input name
                        // can appear once for each player.
                        InputModeItem item = new InputModeItem(player.getID(),
                                player.getDisplayName(), input);

                        Log.e(TAG, "[getContent] player="
                                + player.getDisplayName() + " input=" + input);

                        if (bIsLead) {
                            // only the lead player's active input is marked selected
                            if (input.equals(player.getActiveInputSelector())) {
                                item.setSelected(true);
                            }
                        }

                        // Items are added in player order, then in the order of each player's
                        // input list.
                        listResult.addItem(item);
                    }
                }
            }
        }

        return contentResult;
    }

    @Override
    public IContentModel searchContent(Context context,
            IContentAction contentRequest, String searchQuery)
            throws ContentProviderException {
        // Input modes are not searchable; this always returns null.
        return null;
    }

}
