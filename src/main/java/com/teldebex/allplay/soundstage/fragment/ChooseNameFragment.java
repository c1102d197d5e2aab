/*
 * Shows one onboarding step: a list of predefined player names from a string array. A tap reports
 * the chosen name through the inherited mListener, except that the first row asks for a custom
 * name instead. The adapter is created in onAttach so that onCreateView can fill it.
 */
package com.teldebex.allplay.soundstage.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.adapter.NameDataAdapter;
import com.teldebex.allplay.soundstage.utils.Utils;

public class ChooseNameFragment extends OnboardeeFragment implements AdapterView.OnItemClickListener {

	private static final String TAG = "ChooseNameFragment";
	
	private ListView mListView;
	private String[] mNameList;
	private NameDataAdapter mAdapter;

	
	public static Fragment newInstance() {
		return new ChooseNameFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.fragment_choose_name, container, false);

		// mTitleTextView and mListener are not declared here; they are inherited from
		// OnboardeeFragment.
		mTitleTextView = (TextView) view.findViewById(R.id.title_text);
		mTitleTextView.setTypeface(Utils.antennaBD);
		mTitleTextView.setText(R.string.choose_name_title);
		
		TextView choose_name_instruction = (TextView) view.findViewById(R.id.choose_name_instruction);
		choose_name_instruction.setTypeface(Utils.antennaRG);
		
		mListView= (ListView) view.findViewById(R.id.choose_name_listview);
		mNameList = getResources().getStringArray(R.array.predefined_player_names_array);

		// mAdapter is non-null here because onAttach runs before onCreateView.
		mAdapter.setData(mNameList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);		
				
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String name = mNameList[position];
		// Position 0 asks for custom name entry, so its own label is never sent; tapping position
		// 2 sends mNameList[2].
		if(position != 0){
			mListener.setDisplayName(name);
		}
		else{
			mListener.setCustomDisplayName();
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		mAdapter = new NameDataAdapter(activity);
	}
	
	
}
