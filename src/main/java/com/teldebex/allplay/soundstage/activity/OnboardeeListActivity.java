package com.teldebex.allplay.soundstage.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.adapter.ScanInfoDataAdapter;
import com.teldebex.allplay.soundstage.fragment.ChooseNameFragment;
import com.teldebex.allplay.soundstage.fragment.DisplayNameFragment;
import com.teldebex.allplay.soundstage.fragment.OnboardInstructionFragment;
import com.teldebex.allplay.soundstage.fragment.OnboardeeFragment;
import com.teldebex.allplay.soundstage.fragment.SetupCompleteFragment;
import com.teldebex.allplay.soundstage.manager.PlayToManager;
import com.teldebex.allplay.soundstage.model.OrbjetCategory;
import com.teldebex.allplay.soundstage.model.OrbjetContentRequest;
import com.teldebex.allplay.soundstage.utils.Utils;
import com.qualcomm.qce.allplay.controllersdk.Device;
import com.qualcomm.qce.allplay.controllersdk.ScanInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts a new speaker on the home Wi-Fi: instructions, the speakers waiting for setup, the networks
 * the chosen one sees with the password, then its name, and the complete page. One page at a time
 * sits in onboard_frame; the pages report back through OnboardeeFragmentListener.
 */
public class OnboardeeListActivity extends BaseActivity implements OnboardeeFragment.OnboardeeFragmentListener {
	private static final String TAG = OnboardeeListActivity.class.getSimpleName();

	/**
	 * Set by WizardFragment; when done, such a setup returns to StartActivity to search again.
	 */
	private static final String EXTRA_FROM_WIZARD = "FROM_WIZARD";

	private PlayToManager mPlayToManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate(Bundle savedInstanceState)");
		super.onCreate(savedInstanceState);
		// BaseActivity finishes at once when the app is not initialised.
		if (isFinishing()) {
			return;
		}
		mPlayToManager = mApp.getPlayToManager();
		setContentView(R.layout.activity_onboardee_list);
		// A recreated activity gets its pages back from the fragment manager.
		if (savedInstanceState == null) {
			showPage(OnboardInstructionFragment.newInstance(), false);
		}
	}

	/**
	 * Replaces the page in onboard_frame; with addToBackStack, back returns to the previous page.
	 */
	private void showPage(Fragment fragment, boolean addToBackStack) {
		if (mIsSaveStateCalled) {
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.onboard_frame, fragment);
		if (addToBackStack) {
			ft.addToBackStack(null);
		}
		ft.commit();
	}

	/**
	 * Shows a page that back must not leave (the speaker has already joined, or setup starts over).
	 */
	private void showFirstPage(Fragment fragment) {
		if (mIsSaveStateCalled) {
			return;
		}
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		showPage(fragment, false);
	}

	private void showMessage(String message) {
		showErrorDialog(ID_BASE_ACTIVITY, getString(R.string.error_dialog_title), message, true, false, false, false, 0);
	}

	// OnboardeeFragmentListener ////////////////////////////////////////////////////////////////

	@Override
	public void setupInstructionNextSelected() {
		showPage(new OnboardeesFragment(), true);
	}

	@Override
	public void deviceToOnboardSelected(Device device) {
		if (mPlayToManager.connectToOnboardee(device)) {
			showPage(new NetworksFragment(), true);
		} else {
			showMessage(getString(R.string.onboard_error_connect, device.getDisplayName()));
		}
	}

	/**
	 * Joins the connected speaker to the network of that name, with the password typed on the
	 * networks page (empty and hidden for an open network).
	 */
	@Override
	public void connectDeviceToNetwork(String name) {
		EditText passwordText = (EditText) findViewById(R.id.onboard_password);
		String password = (passwordText != null) ? passwordText.getText().toString() : "";
		Device device = mPlayToManager.getConnectedDevice();
		if (mPlayToManager.connectOnboardeeToNetwork(name, password)) {
			showFirstPage(ChooseNameFragment.newInstance());
		} else {
			showMessage(getString(R.string.onboard_error_join, device.getDisplayName(), name));
		}
	}

	@Override
	public void errorOnInvalidAuthType(String name) {
		showMessage(getString(R.string.onboard_error_auth_type, name));
	}

	@Override
	public void errorOnEmptyCredentials() {
		showMessage(getString(R.string.onboard_error_empty_password));
	}

	@Override
	public void setCustomDisplayName() {
		showPage(DisplayNameFragment.newInstance(getString(R.string.onboard_display_name_title)), true);
	}

	/**
	 * Names the joined speaker. An empty name (DisplayNameFragment passes what was typed) keeps
	 * the current name, which that page shows as the hint.
	 */
	@Override
	public void setDisplayName(String typedName) {
		Device device = mPlayToManager.getConnectedDevice();
		String name = (typedName != null) ? typedName.trim() : "";
		if (name.length() == 0) {
			name = device.getDisplayName();
		}
		if (mPlayToManager.renameDevice(device, name)) {
			showFirstPage(SetupCompleteFragment.newInstance(getString(R.string.onboard_setup_complete_title)));
		} else {
			showMessage(getString(R.string.onboard_error_rename, device.getDisplayName()));
		}
	}

	@Override
	public void setupDone() {
		setResult(RESULT_OK);
		if (getIntent().getBooleanExtra(EXTRA_FROM_WIZARD, false)) {
			// StartActivity (under the wizard) reads this in onRestart and searches for players again.
			Intent intent = new Intent(this, StartActivity.class);
			intent.putExtra("DEVICE_ONBOARDED", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		finish();
	}

	@Override
	public void setupAnotherPlayer() {
		showFirstPage(OnboardInstructionFragment.newInstance());
	}

	// BaseActivity ////////////////////////////////////////////////////////////////////////////

	@Override
	protected void connectionStateChanged() {
	}

	@Override
	public void onErrorDialogOkClick(int idDialog) {
	}

	@Override
	public void onErrorDialogCancelClick(int idDialog) {
	}

	@Override
	public void onErrorDialogSettingsClick(int idDialog) {
	}

	@Override
	public void onOrbjetDialogClick(OrbjetContentRequest orbjetContentRequest, OrbjetCategory category, boolean restartMusic) {
	}

	// Pages ///////////////////////////////////////////////////////////////////////////////////

	/**
	 * The speakers waiting for Wi-Fi setup; a tap picks one.
	 */
	public static class OnboardeesFragment extends OnboardeeFragment implements AdapterView.OnItemClickListener {
		private List<Device> mOnboardees;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
			View view = inflater.inflate(R.layout.fragment_onboardees, container, false);
			mTitleTextView = (TextView) view.findViewById(R.id.title_text);
			mTitleTextView.setTypeface(Utils.antennaBD);

			mOnboardees = mPlayToManager.getOnboardees();
			List<String> names = new ArrayList<String>();
			for (Device device : mOnboardees) {
				names.add(device.getDisplayName());
			}
			ListView listView = (ListView) view.findViewById(R.id.onboardee_listview);
			listView.setEmptyView(view.findViewById(R.id.onboardee_empty));
			listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
			listView.setOnItemClickListener(this);
			return view;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			mListener.deviceToOnboardSelected(mOnboardees.get(position));
		}
	}

	/**
	 * The networks the connected speaker sees; a tap picks one, Connect checks its password and
	 * hands the network on.
	 */
	public static class NetworksFragment extends OnboardeeFragment implements AdapterView.OnItemClickListener {
		private ScanInfo mNetwork;
		private TextView mPasswordLabel;
		private EditText mPassword;
		private Button mJoinButton;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
			View view = inflater.inflate(R.layout.fragment_onboard_networks, container, false);
			mTitleTextView = (TextView) view.findViewById(R.id.title_text);
			mTitleTextView.setTypeface(Utils.antennaBD);

			ListView listView = (ListView) view.findViewById(R.id.onboard_network_listview);
			listView.setAdapter(new ScanInfoDataAdapter(getActivity(), mPlayToManager.getOnboardeeScanInfos()));
			listView.setOnItemClickListener(this);

			mPasswordLabel = (TextView) view.findViewById(R.id.onboard_password_label);
			mPassword = (EditText) view.findViewById(R.id.onboard_password);
			mJoinButton = (Button) view.findViewById(R.id.onboard_join_button);
			mJoinButton.setTypeface(Utils.antennaRG);
			mJoinButton.setOnClickListener(this);
			return view;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			mNetwork = (ScanInfo) parent.getItemAtPosition(position);
			boolean open = (mNetwork.authType == ScanInfo.AuthType.OPEN);
			mPassword.setText("");
			mPassword.setVisibility(open ? View.GONE : View.VISIBLE);
			mPasswordLabel.setText(getString(open ? R.string.onboard_open_network : R.string.onboard_password_label, mNetwork.SSID));
			mJoinButton.setEnabled(true);
		}

		@Override
		public void onClick(View v) {
			if (mNetwork.authType == ScanInfo.AuthType.UNKNOWN) {
				mListener.errorOnInvalidAuthType(mNetwork.SSID);
			} else if ((mNetwork.authType != ScanInfo.AuthType.OPEN) && (mPassword.getText().length() == 0)) {
				mListener.errorOnEmptyCredentials();
			} else {
				mListener.connectDeviceToNetwork(mNetwork.SSID);
			}
		}
	}
}
