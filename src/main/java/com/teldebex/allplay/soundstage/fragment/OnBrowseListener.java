/*
 * Defines the callbacks through which browsing screens report user actions to their host. These
 * cover opening list items and Orbjet content, choosing input modes and music services, searching,
 * opening settings, speaker setup and troubleshooting, and editing services and playlists. The
 * implementation decides what each event does; each method carries only the data its event needs.
 */
package com.teldebex.allplay.soundstage.fragment;

import com.teldebex.allplay.soundstage.model.ContentListItem;
import com.teldebex.allplay.soundstage.model.EditServicesRequest;
import com.teldebex.allplay.soundstage.model.IContentModel;
import com.teldebex.allplay.soundstage.model.OrbjetCategory;
import com.teldebex.allplay.soundstage.model.OrbjetContentForm;
import com.teldebex.allplay.soundstage.model.OrbjetContentMessage;
import com.teldebex.allplay.soundstage.model.OrbjetContentRequest;
import com.teldebex.allplay.soundstage.model.ServicesRequest;
import com.qualcomm.qce.allplay.controllersdk.MediaItem;

import java.util.List;

public interface OnBrowseListener {
	/**
	 * The fuller overload, which also passes a display name and the OrbjetCategory of the clicked
	 * item.
	 */
	public void onBrowseListItemClicked(ContentListItem menuItem, String name,
			OrbjetCategory category, boolean needPlaylist);

	/**
	 * The shorter overload, which passes only the item and whether a playlist is needed.
	 */
	public void onBrowseListItemClicked(ContentListItem menuItem,
			boolean needPlaylist);

	public void onOrbjetDialogClick(OrbjetContentRequest request,
			OrbjetCategory category, boolean needPosition);

	public void onInputModeSelected(String mode, String displayName);

	public void onSearchButtonClicked(String serviceName, IContentModel model);

	public void showOrbjetMessage(OrbjetContentMessage message,OrbjetCategory category);

	public void showOrbjetForm(OrbjetContentForm form, OrbjetCategory category);

	public void cancelBrowser();
	
	public void onMusicServiceSelected(String serviceName);
	
	public void onAppSettingsClicked();
	
	public void onNewSpeakerSetupClicked();
	
	public void onTroubleShootingClicked();

	public void handleOrbjetFormResult(IContentModel model,OrbjetCategory category);

	public void onEditOrbjetButtonClicked(ServicesRequest servicesRequest);

	public void onPlaylistDeleteClicked(String playlistName);

	/**
	 * Receives the playlist name together with the MediaItem list chosen for it.
	 */
	public void onPlaylistDoneClicked(String playlistName,List<MediaItem> mediaItem);

	public void onAddOrbjetButtonClicked(ServicesRequest servicesRequest,String serviceLogoPath);
	
	public void onDoneEditOrbjets(EditServicesRequest editServicesRequest);
}
