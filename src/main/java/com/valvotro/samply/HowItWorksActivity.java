/*
 * Shows a swipeable tutorial of four TutorialFragment pages in a ViewPager, and sets up the same
 * navigation drawer header, unscored badge and menu click handlers as the home screen. All drawer
 * clicks go to the superclass's onClick.
 */
package com.valvotro.samply;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class HowItWorksActivity extends SamplyActivity {

	private PagerAdapter pagerAdapter;
	private ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_how_it_works);

		viewPager = (ViewPager) findViewById(R.id.pager);
		// All four fragments are built up front and handed to the adapter, which returns them by
		// position.
		pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), getFragments());
		viewPager.setAdapter(pagerAdapter);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer);

		nav = (ImageView) findViewById(R.id.nav);
		nav.setOnClickListener(this);

		profile = (ImageView) findViewById(R.id.profile);

		if (utils.userHasAvatar()) {
			ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
			imageLoader.displayImage(utils.getUserAvatarUri(), profile, options);
		}

		navName = (TextView) findViewById(R.id.nav_name);
		navCount = (TextView) findViewById(R.id.nav_count);
		navPoints = (TextView) findViewById(R.id.nav_points);

		User u = new User(HowItWorksActivity.this, 1);

		navName.setText(u.name);
		navCount.setText(String.valueOf(u.reviewCount));
		navPoints.setText(String.valueOf(u.points));

		navHome = (RelativeLayout) findViewById(R.id.nav_home);
		navHome.setOnClickListener(this);
		navMySamply = (RelativeLayout) findViewById(R.id.nav_my_samply);
		navMySamply.setOnClickListener(this);

		// If the user has found things to score, tell them with a badge
		int count = u.getCountUnscored();

		// The badge appears only when the user has unscored items, with a red background and
		// corners rounded to radius 8.
		if (count > 0) {
			samplyCount = (TextView) findViewById(R.id.nav_samply_count);
			samplyCount.setText(String.valueOf(count));
			samplyCount.setVisibility(View.VISIBLE);

			GradientDrawable shape = new GradientDrawable();
			shape.setCornerRadius(8);
			shape.setColor(0xffff0000);
			samplyCount.setBackground(shape);
		}

		navMyAccount = (RelativeLayout) findViewById(R.id.nav_my_account);
		navMyAccount.setOnClickListener(this);
		navLookUp = (RelativeLayout) findViewById(R.id.nav_search);
		navLookUp.setOnClickListener(this);
		navInviteFriends = (RelativeLayout) findViewById(R.id.nav_invite_friends);
		navInviteFriends.setOnClickListener(this);
		navHowItWorks = (RelativeLayout) findViewById(R.id.nav_how_it_works);
		navHowItWorks.setOnClickListener(this);
		navTerms = (RelativeLayout) findViewById(R.id.nav_terms);
		navTerms.setOnClickListener(this);
		navEmail = (TextView) findViewById(R.id.nav_email);
		navEmail.setOnClickListener(this);

	}

	public void onClick(View v) {
		super.onClick(v);
	}

	/**
	 * Pages 1 to 4 in swipe order, each created with false as its second argument.
	 */
	private List<Fragment> getFragments(){
		List<Fragment> fList = new ArrayList<Fragment>();

		fList.add(TutorialFragment.newInstance(1, false));
		fList.add(TutorialFragment.newInstance(2, false));
		fList.add(TutorialFragment.newInstance(3, false));
		fList.add(TutorialFragment.newInstance(4, false));

		return fList;
	}

	/**
	 * Backs the pager with a fixed list. getItem returns the prebuilt fragment at the pager's
	 * position, and getCount is the list size, four here.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		private List<Fragment> fragments;

		public ScreenSlidePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return this.fragments.get(position);
		}
		@Override
		public int getCount() {
			return this.fragments.size();
		}
	}
}
