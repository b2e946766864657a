/*
 * Lists chat channels for a signed-in user, with an Open Channel entry forced to index 0, and
 * shows a logged-out panel for guests. onActivityCreated looks up the views, installs the click
 * handler and then picks guest or user setup, so initView must run first. A pending share stored
 * in the userValue preferences under myShareContent shows the share panel when the device is
 * online; other screens clear that key. Tapping row 0 opens the public chat, and any other row
 * opens presence chat with the tapped position.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beltaria.guildlaunchmobile.ConnectionDetector;
import com.beltaria.guildlaunchmobile.PresenceChatActivity;
import com.beltaria.guildlaunchmobile.PublicChatActivity;
import com.beltaria.guildlaunchmobile.R;
import com.beltaria.guildlaunchmobile.adapters.SiteChannelAdapter;
import com.beltaria.guildlaunchmobile.core.Application;
import com.beltaria.guildlaunchmobile.models.User;

import java.util.ArrayList;

public class PublicChatFragment extends Fragment implements AdapterView.OnItemClickListener{
	private ListView list;
	/**
	 * Created in initView from the application context and asked about connectivity only when
	 * share content is pending.
	 */
	private ConnectionDetector cd;
	private TextView shareVideo;
	private LinearLayout shareVideoView;
	private LinearLayout loginView;
	private LinearLayout logoutView;
	
	private SharedPreferences userValue;
	private SharedPreferences.Editor userValueDataEditor;
	private String content;
	private Boolean isServiceFound;
	private SiteChannelAdapter siteChannelAdapter;

	public PublicChatFragment(){
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.activity_site_channel, container, false);
		return rootView;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        initView();
		clickEvent();
		if(Application.isGuest){
			guest();
		}else{
			user();
		}
	}

	/**
	 * Both branches bind Application.user.guilds itself, so the Open Channel row inserted here
	 * stays in that shared list; on a second call the first entry already matches and nothing is
	 * added again.
	 */
	private void user(){
		userValue = this.getActivity().getSharedPreferences("userValue", Context.MODE_PRIVATE);
        userValueDataEditor = userValue.edit();
        content = userValue.getString("myShareContent", null);
        if(content != null){
            // The share panel appears only with pending content and a connection; offline it stays
            // hidden.
            if (cd.isConnectingToInternet() && content != null) {
                shareVideoView.setVisibility(View.VISIBLE);
            } else {
                shareVideoView.setVisibility(View.GONE);
            }
            logoutView.setVisibility(View.GONE);
            loginView.setVisibility(View.VISIBLE);
            ArrayList<User.Guild> guilds=Application.user.guilds;
            System.out.println("Guilds....."+Application.user.guilds);
			        // Make sure the open channel is listed first
			        try{
                        // An empty list makes get(0) throw, and the catch inserts the Open Channel
                        // row, so [] becomes [Open Channel] and [A, B] becomes [Open Channel, A,
                        // B].
                        User.Guild firstGuild=guilds.get(0);
                        if(!firstGuild.guild_name.equals("Open Channel")) {
                            User.Guild open_channel = new User.Guild();
                            // The inserted row uses guild id "1", but the check above matches by
                            // name only, so a first entry named Open Channel with another id is
                            // kept as it is.
                            open_channel.guild_id = "1";
                            open_channel.guild_name = "Open Channel";
                            guilds.add(0, open_channel);
                        }
			        }catch(Exception e){
                        User.Guild open_channel=new User.Guild();
                        open_channel.guild_id = "1";
                        open_channel.guild_name = "Open Channel";
                        guilds.add(0,open_channel);
                    }
			    siteChannelAdapter = new SiteChannelAdapter(getActivity(), guilds);
			list.setAdapter(siteChannelAdapter);
        }else{
        	// With no pending share the share panel is hidden whatever the connectivity; the guild
        	// handling below is the same as above.
        	logoutView.setVisibility(View.GONE);
            loginView.setVisibility(View.VISIBLE);
            shareVideoView.setVisibility(View.GONE);
            ArrayList<User.Guild> guilds=Application.user.guilds;
            User.Guild firstGuild = null;
           try{
			    firstGuild=guilds.get(0);
               if(!firstGuild.guild_name.equals("Open Channel")) {
                   User.Guild open_channel = new User.Guild();
                   open_channel.guild_id = "1";
                   open_channel.guild_name = "Open Channel";
                   guilds.add(0, open_channel);
               }
           }catch(Exception e){
               User.Guild open_channel=new User.Guild();
               open_channel.guild_id = "1";
               open_channel.guild_name = "Open Channel";
               guilds.add(0,open_channel);
           }
			    siteChannelAdapter = new SiteChannelAdapter(getActivity(), guilds);
			list.setAdapter(siteChannelAdapter);
        }
	}
	/**
	 * Guests only see the logged-out panel; no adapter is set, so the list shows nothing.
	 */
	private void guest(){
		logoutView.setVisibility(View.VISIBLE);
        loginView.setVisibility(View.GONE);
	}
	private void clickEvent(){
		list.setOnItemClickListener(this);
	}
	private void initView() {
		 list = (ListView) this.getActivity().findViewById(R.id.listCalls);
		 loginView = (LinearLayout) this.getActivity().findViewById(R.id.loginView);
		 logoutView = (LinearLayout) this.getActivity().findViewById(R.id.logoutView);
		 shareVideoView = (LinearLayout) this.getActivity().findViewById(R.id.shareVideoView);
		 shareVideo = (TextView) this.getActivity().findViewById(R.id.shareVideo);
		 cd = new ConnectionDetector(getActivity().getApplicationContext());

	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	        System.out.println("Outside Click Event................................");
	        // Row 0 is the Open Channel entry after user() runs, so it opens the public chat
	        // rather than a guild chat.
	        if(position==0){
	        	Intent Public_chatIntent=new Intent(getActivity(), PublicChatActivity.class);
	        	System.out.println("Inside Click Event............0...........");
                Public_chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	getActivity().startActivity(Public_chatIntent);
	        }else{
            Intent Presence_chatIntent=new Intent(getActivity(), PresenceChatActivity.class);
            // POSITION is the tapped row index counting Open Channel as 0, so the first real guild
            // arrives as 1.
            Presence_chatIntent.putExtra("POSITION", position);
            // setFlags replaces every flag, so it must come before addFlags or NEW_TASK would be
            // lost; SINGLE_TOP reuses a presence chat already on top instead of stacking another.
            Presence_chatIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Presence_chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        getActivity().startActivity(Presence_chatIntent);
	        }
	}

}
