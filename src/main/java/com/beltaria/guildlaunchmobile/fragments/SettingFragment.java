/*
 * Resets the pending share content and makes the layout's single clickable row open the login
 * screen.
 */
package com.beltaria.guildlaunchmobile.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.beltaria.guildlaunchmobile.LoginActivity;
import com.beltaria.guildlaunchmobile.R;

public class SettingFragment extends Fragment {
	private LinearLayout Click_layout;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_setting, container,
				false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		SharedPreferences userValue; 
	    SharedPreferences.Editor userValueDataEditor;
	    userValue = getActivity().getSharedPreferences("userValue", Context.MODE_PRIVATE);
        userValueDataEditor = userValue.edit();
        // With a default supplied, getString does not return null here, so the check below passes
        // and the key is set to an empty string on each creation.
        String content = userValue.getString("myShareContent", "");
        if(content != null){
        	userValueDataEditor.putString("myShareContent", "");
	    	userValueDataEditor.commit();
        }
         // Looked up through the activity, so the id must be in its view hierarchy when
         // onActivityCreated runs; each tap starts LoginActivity with no extras.
         Click_layout=(LinearLayout)this.getActivity().findViewById(R.id.Click_layout);
        Click_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent LoginActivityIntent=new Intent(getActivity(),LoginActivity.class);
				startActivity(LoginActivityIntent);
			}
		});

	}

}
