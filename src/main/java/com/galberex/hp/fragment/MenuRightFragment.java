/*
 * Builds the right-hand menu, where each row opens HappyPetMainActivity with its own "action"
 * extra and a left-slide transition. Both rows get this fragment as click listener, but the scan
 * row is hidden right after inflation, so only the add-device row can be tapped as the code
 * stands.
 */
package com.galberex.hp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.galberex.hp.R;
import com.galberex.hp.activity.HappyPetMainActivity;

public class MenuRightFragment extends Fragment implements OnClickListener{

	private View menuView;
	private RelativeLayout addDeviceLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		menuView = inflater.inflate(R.layout.menu_layout_right, container,false);

		addDeviceLayout=(RelativeLayout) menuView.findViewById(R.id.ll_add_device);
		View scanGVText = menuView.findViewById(R.id.ll_scan);
		scanGVText.setOnClickListener(this);
		addDeviceLayout.setOnClickListener(this);
		// Hidden after its listener is attached, so making the row visible again is all it takes
		// to bring back the addFriend path.
		scanGVText.setVisibility(View.GONE);
		return menuView;
	}

	@Override
	public void onClick(View v) {
		Intent intent=new Intent();
		// Both cases build the same explicit intent and differ only in the action value; a click
		// from any other view matches no case and the empty intent is dropped.
		switch (v.getId()) {
			case R.id.ll_add_device:
				intent.setClass(getActivity(),HappyPetMainActivity.class);
				intent.putExtra("action","addDevice");
				startActivity(intent);
				// overridePendingTransition has to follow startActivity so that it applies to that
				// launch.
				getActivity().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				break;
			case R.id.ll_scan:
				intent.setClass(getActivity(),HappyPetMainActivity.class);
				intent.putExtra("action","addFriend");
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				break;
		}
	}
}
