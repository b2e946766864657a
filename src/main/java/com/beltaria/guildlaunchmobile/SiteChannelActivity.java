/*
 * Lists the user's guilds, with an "open" entry at the top, and opens PresenceChatActivity for the
 * tapped row. onCreate finds the views, wires the clicks and sizes the back icon from
 * MainActivity's screen dimensions. It then adds the "open" entry before building the adapter, so
 * that entry shows as the first row.
 */
package com.beltaria.guildlaunchmobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.beltaria.guildlaunchmobile.adapters.SiteChannelAdapter;
import com.beltaria.guildlaunchmobile.core.Application;
import com.beltaria.guildlaunchmobile.models.User;

import java.util.ArrayList;

public class SiteChannelActivity extends Activity implements
AdapterView.OnItemClickListener,View.OnClickListener {


	private ListView list;
	private SiteChannelAdapter siteChannelAdapter;
	
	private ImageView ivBack;

	/**
	 * Refers to the same list object as Application.user.guilds, not a copy, so Application.user
	 * must already be set when this activity is constructed.
	 */
	private ArrayList<User.Guild> guilds = Application.user.guilds;
	private String guildName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_site_channel);
		initView();
		clickEvent();
		setSize();
		User.Guild guild = new User.Guild();
		guild.guild_id = "1";
		guild.guild_name = "open";
		// The "open" entry goes at index 0 of the shared list, once. Other readers of
		// Application.user.guilds will see it, and a later instance finds it there.
		if (guilds.isEmpty() || !guild.guild_name.equals(guilds.get(0).guild_name)) {
			guilds.add(0,guild);
		}
		siteChannelAdapter = new SiteChannelAdapter(this,guilds);
		list.setAdapter(siteChannelAdapter);
	}


	private void setSize() {

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				MainActivity.width * 10 / 100, MainActivity.height * 6 / 100);
		layoutParams.setMargins(MainActivity.width * 8 / 100, 0, 0, 0);

		// The back icon gets 6% of the screen width and 6% of its height, a left margin of 3% of
		// the width and a top margin of 6% of the height. With 1080 x 1920 that gives 64 x 115
		// pixels with margins 32 and 115, because integer division drops fractions.
		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
				MainActivity.width * 6 / 100, MainActivity.height * 6 / 100);
		layoutParam.setMargins(MainActivity.width * 3 / 100, MainActivity.height * 6 / 100, 0, 0);
		ivBack.setLayoutParams(layoutParam);
	}

	private void initView() {
		list = (ListView) findViewById(R.id.listCalls);
		ivBack = (ImageView) findViewById(R.id.ivBack);
	
	}

	private void clickEvent() {
		list.setOnItemClickListener(this);
		ivBack.setOnClickListener(this);
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent in = new Intent(SiteChannelActivity.this,PresenceChatActivity.class);
		// The position is the index into guilds, which counts the inserted "open" entry as 0.
		in.putExtra("POSITION", position);
		startActivity(in);
	}


	@Override
	public void onClick(View v) {
		onBackPressed();
	}
	
}
