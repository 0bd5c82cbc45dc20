/*
 * Shows a full-screen, non-cancelable dialog that pages through onboarding or prompt pages with
 * ViewPager2, a dot indicator and close buttons. The page set travels as XML in the arguments and
 * is parsed in onCreate, and its key picks the behaviour. With no key the pages are a tour or
 * update pages: the primary button's text follows the page position, and dismissal stores
 * pagesDate as the last date seen. With a key the dialog is a prompt with configurable button
 * titles, and if finished is set when it is dismissed, it opens settings, requests a permission,
 * opens the store or shows the privacy page.
 */
package com.welriria.apis;

import android.Manifest.permission;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager2.widget.ViewPager2;

import app.account.ApiUtils;
import app.account.AppContext;
import app.account.AppPrefs;

import data.Attribute;
import data.DataList;
import data.DataMap;
import plist.XmlCodec;

import com.welriria.SNT.R;

import java.io.ByteArrayInputStream;
import java.util.Date;

import ui.HostActivity;

public class OnboardingDialogFragment extends DialogFragment {
	
	public LinearLayout indicatorLayout;
	public DataMap pageSet;
	public OnboardingAdapter pagerAdapter;
	public DataList pages;
	public String key;
	public boolean finished;
	public HostActivity activity;
	public Date pagesDate;
	public Button primaryButton;
	public Button cancelButton;
	
	/**
	 * Wraps one page as a forced-update prompt: key forceUpdate, logged name "Require App Update",
	 * and the given done title, with no cancel title.
	 */
	public static OnboardingDialogFragment newInstance(DataMap pageSet, String doneTitle) {
		OnboardingDialogFragment frag = new OnboardingDialogFragment();
		Bundle args = new Bundle();
		args.putBoolean("rotatable", false);
		DataList pageList = new DataList(new Attribute[]{pageSet});
		DataMap data = new DataMap();
		data.put(pageList, "pages");
		// DataMap.putString takes the value first and the key second.
		data.putString("forceUpdate", "key");
		data.putString("Require App Update", "name");
		data.putString(doneTitle, "doneTitle");
		args.putString("pageSet", data.toXml());
		frag.setArguments(args);
		return frag;
	}
	
	public static OnboardingDialogFragment newInstanceIfUnseen(boolean updating) {

		// Null when no onboarding has been seen yet; it is read only in the updating branch, which
		// showIfUnseen selects only when this date exists.
		Date lastOnboarding = AppPrefs.getDate("RT-LastOnboardingDate");
		Date mostRecent = new Date(0l);
		// Chooses one of four config names, depending on whether update pages are wanted and
		// whether summer mode is on.
		DataMap pageSet = (DataMap)ApiUtils.loadConfig(null, (updating? (AppContext.settings.summerMode?
			"Updating_summer":"Updating"): (AppContext.settings.summerMode?"Onboarding_summer":"Onboarding")));

		// drop pages that don't apply and, when updating, pages already seen
		DataList pages = (DataList)pageSet.objectForKey("pages");
			
		// Walks backwards so that remove(i) only shifts entries that have already been checked.
		for(int i = pages.list.size(); --i >= 0; ) {
			DataMap pageData = (DataMap)pages.get(i);
			String key = pageData.getString("key");
			if ("ob_strava".equals(key) && !AppContext.stravaEnabled) {
				pages.remove(i);
			} else
			if ("ob_speed".equals(key) && !AppContext.speedEnabled) {
				pages.remove(i);
			} else 
			if ("ob_watch".equals(key)) {
				// Watch pages are always dropped, while Strava and speed pages are dropped only
				// when their features are off.
				pages.remove(i);
			} else 
			if (updating) {
				// Each page needs a pageDate when updating. E.g. with the last date seen at 1000
				// ms and pages dated 900, 1500 and 2000, the 900 page is removed and mostRecent
				// ends at 2000.
				Date date = pageData.getDate("pageDate"); 
				if (date.getTime() <= lastOnboarding.getTime()) {
					pages.remove(i);
				} else if (date.getTime() > mostRecent.getTime()) {
					mostRecent = date;
				}
			} 
		}
		if (pages.list.size() > 0) {
			OnboardingDialogFragment frag = new OnboardingDialogFragment();
			Bundle args = new Bundle();
			args.putBoolean("rotatable", false);
			args.putString("pageSet", pageSet.toXml());
			frag.setArguments(args);
			// After update pages, the newest date kept is recorded as seen; after the tour, the
			// config's own pagesDate is recorded.
			frag.pagesDate = updating? mostRecent : pageSet.getDate("pagesDate");
			return frag;
		}
		// No dialog when every page was filtered out.
		return null;
	}	
	
	/**
	 * At the start: the tour until one has been seen, then the update pages dated after the last
	 * pages seen.
	 */
	public static void showIfUnseen(HostActivity activity) {
		OnboardingDialogFragment frag = newInstanceIfUnseen(AppPrefs.getDate("RT-LastOnboardingDate") != null);
		if (frag != null) activity.showDialog(frag, "onboarding", true, false);
	}

	@Override
	public int getTheme() {
		return R.style.DialogUpDownTheme;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (HostActivity)getActivity();
		
		try {
			// The XML written by the factory methods is read back into the page set here.
			byte[] bytes = getArguments().getString("pageSet").getBytes();
			pageSet = (DataMap)XmlCodec.read(new ByteArrayInputStream(bytes));
		} catch(Exception e) { e.printStackTrace(); pageSet = null; }

		// A null key marks tour or update pages; any other key marks a prompt.
		key = pageSet.getString("key");
		pages = (DataList)pageSet.objectForKey("pages");
		setHasOptionsMenu(true);
		// Back and outside taps cannot dismiss the dialog, so only the buttons close it.
		setCancelable(false);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing the menu hides the host's options items while the dialog is showing.
		menu.clear();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View vw = inflater.inflate(R.layout.fragview_onboarding, container, false);
		ImageView img = (ImageView) vw.findViewById(R.id.image);

		int id = AppContext.settings.summerMode ?R.drawable.background_onboarding_s: R.drawable.background_onboarding;
		    img.setImageDrawable(AppContext.resources.getDrawable(id));

		pagerAdapter = new OnboardingAdapter(this, pages);
		ViewPager2 pager = (ViewPager2)vw.findViewById(R.id.viewpager);
			
		pager.setAdapter(pagerAdapter);
		// Keeps the dots, and in tour mode the button text, in step with swipes.
		pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

			@Override
			public void onPageSelected(int position) {
				updateIndicator(position);
			}
			
		});
		primaryButton = (Button)vw.findViewById(R.id.onbordingbtn);
		// Close listener mode 0 is for the primary button and mode 1 for the cancel button.
		primaryButton.setOnClickListener(new OnboardingCloseListener(this, 0));
		// For prompts, the cancel button is shown only with a cancelTitle, and the primary button
		// is hidden when there is no doneTitle.
		if (key != null) {
			cancelButton = (Button)vw.findViewById(R.id.cancelButton);
			cancelButton.setOnClickListener(new OnboardingCloseListener(this, 1));
			
			if (pageSet.getString("cancelTitle") != null) {
				cancelButton.setVisibility(View.VISIBLE);
				cancelButton.setText(pageSet.getString("cancelTitle"));
			}
			// Update button text if there's a custom doneTitle in the config
			String doneTitle = pageSet.getString("doneTitle");
			if (doneTitle != null) {
				primaryButton.setText(doneTitle);
			} else {
				primaryButton.setVisibility(View.GONE);
			}
		}
		
		indicatorLayout = vw.findViewById(R.id.indicator);
		int size = pagerAdapter.getItemCount();
		// setMargins takes pixels, so each dot gets 8 px on either side.
		if (size > 1) { // no indicator for a single page
			ImageView[] indicatorDots = new ImageView[size];

			// Layout parameters for the ImageViews
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(8, 0, 8, 0);

			for (int i = 0; i < size; i++) {
				indicatorDots[i] = new ImageView(activity);
				indicatorDots[i].setImageDrawable(AppContext.resources.getDrawable(R.drawable.indicator_inactive));
				indicatorDots[i].setLayoutParams(params);
				indicatorLayout.addView(indicatorDots[i]);
			}
		}
		// Sets the first dot and the starting button text before the first page-change callback
		// arrives.
		updateIndicator(0);		
		return vw;
	}
	/**
	 * count is the number of children in the indicator layout, which gets one dot per page only
	 * when there are several pages. With 3 pages, positions 0 and 1 show "Skip Tour" and position
	 * 2 shows "End Tour". With a single page, count is 0, so position 0 satisfies pos >= -1 and
	 * shows "Done".
	 */
	public void updateIndicator(int pos) {	
		int count = indicatorLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			ImageView imageView = (ImageView) indicatorLayout.getChildAt(i);
			Drawable drawable;

			if (i == pos) {
				drawable = AppContext.resources.getDrawable(R.drawable.indicator_active);
			} else {
				drawable = AppContext.resources.getDrawable(R.drawable.indicator_inactive);
			}

			imageView.setImageDrawable(drawable);
		}
		// Update button text based on current position and total pages
		if (key == null) {
			// Last screen: "End Tour" for several pages, "Done" for a single page.
			// Other screens: "Skip Tour".
			if (pos >= count - 1) {  // We're on the last screen
				String buttonText = count > 1 ? "End Tour" : "Done";
				primaryButton.setText(buttonText);
			} else {  // Not on last screen
				primaryButton.setText("Skip Tour");
			}
		
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		AppContext.logEvent("Action", pageSet.getString("name")); 
		// Sizes the dialog window to fill the screen and applies the shared background.
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		getDialog().getWindow().setBackgroundDrawable(AppContext.backgroundDrawable);		
	}
		
	@Override
	public void onDismiss(DialogInterface dialog) {
		
		// Actions run only for prompts that were marked finished before the dismissal.
		if (key != null && finished) {
			if (key.equals("allowNotificationsRepeat")) {
				Intent settingsIntent = new Intent();
				settingsIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			    settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
			    startActivity(settingsIntent);
			} else if (key.equals("allowNotificationsFirst")) {
				activity.requestPermission(permission.POST_NOTIFICATIONS);
			} else if (key.equals("seekInUse")) {
				activity.requestPermission(permission.ACCESS_FINE_LOCATION);
			} else if (key.equals("seekAlways")) {
				activity.requestPermission(permission.ACCESS_BACKGROUND_LOCATION);
			} else if (key.equals("forceUpdate")) {
				// The store intent is limited to the Play Store app, and skipResume is cleared
				// before leaving.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + AppContext.storeId));
				browserIntent.setPackage("com.android.vending");
				activity.skipResume = false;
				activity.startActivity(browserIntent);
			} else if (key.equals("privacyUpdate")) {
				WebViewController vc = WebViewController.newInstanceWithString(AppContext.settings.getPrivacyUrl(), "Privacy");
				activity.showFragment(vc, "privacyPopup"); 				
			}
		}
		// A tour or update pages, ended or skipped, count as seen up to their date.
		if (key == null) AppPrefs.putDate("RT-LastOnboardingDate", pagesDate);
		super.onDismiss(dialog);
	}


}
