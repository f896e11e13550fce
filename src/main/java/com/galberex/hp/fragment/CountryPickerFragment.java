/*
 * Lets the user pick a country from a grouped list and hands the choice back to the calling
 * activity. A tap that yields country info puts the name and the code into result extras, sets
 * result code 1001 and finishes the activity. A back press is reported as not handled.
 */
package com.galberex.hp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galberex.hp.R;
import com.galberex.hp.view.CountryListView;
import com.galberex.hp.view.GroupListView;

public class CountryPickerFragment extends BaseFragment implements GroupListView.OnGroupItemClickListener {
	@Override
	public boolean handleBackPressed() {
		return false;
	}

	private CountryListView countryListView;
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_country_get, container, false);
		countryListView = (CountryListView) rootView.findViewById(R.id.clCountry);
		// The fragment itself is the click listener, which routes taps to onItemClick below.
		countryListView.setOnItemClickListener(CountryPickerFragment.this);
		return rootView;
	}

	@Override
	public void onItemClick(GroupListView parent, View v, int groupPositon, int childPosition) {
		// returns the country name and code of the clicked item
		String[] country_info = countryListView.getCountryInfo(groupPositon, childPosition);
		// When no info comes back for the tapped position, the tap is ignored and the picker stays
		// open.
		if (country_info != null) {
			Intent i = new Intent();
			i.putExtra("countryName", country_info[0]);
			i.putExtra("countryCode", country_info[1]);
			// The result uses code 1001 rather than RESULT_OK, so the caller has to check for
			// 1001.
			getActivity().setResult(1001, i);
			getActivity().finish();
		}
	}

}
