/*
 * Supplies the left sliding menu's content by inflating a fixed layout with no listeners attached;
 * the view is kept in a field and returned unchanged.
 */
package com.galberex.hp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galberex.hp.R;

public class MenuLeftFragment extends Fragment {

	private View menuView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		menuView = inflater.inflate(R.layout.main_sliding_menu, container,false);
		return menuView;
	}
}
