/*
 * Binds one leaderboard row. Section 0 is the current user's row, and every other section takes
 * the entry at ip.row from the "leaderboard" list. While signed out, section 0 shows a sign-in
 * prompt instead of stats. For other rows it picks the displayed metric from the service's
 * order_by and sortOrder, converts its units, fills the days and tracks columns according to which
 * tabs the owning dialog has, and shows either a profile image or initials taken from the display
 * name.
 */
package com.welriria.apis;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.account.ApiUtils;
import app.account.AppContext;
import app.account.AppPrefs;
import app.account.HttpClient;
import app.account.ImageDownloadHandler;
import app.account.LeaderboardService;
import data.DataList;
import data.DataMap;

import com.welriria.SNT.R;

import java.io.File;
import java.text.NumberFormat;
import java.util.regex.Matcher;

import okhttp3.Request;

public final class LeaderRowHolder extends BaseCellViewHolder {

		public final DateRangeDialog owner;

		public final TextView rankView;
		public final TextView nameView;
		public final TextView metricView;
		public final TextView daysView;
		public final TextView tracksView;
		public final TextView initialsView;
		public final TextView promptView;
		public final ImageView iconView;


		public LeaderRowHolder(DateRangeDialog leaderboardFragment) {
			super(leaderboardFragment, leaderboardFragment.vInflater.inflate(R.layout.listrow_leader, leaderboardFragment.recyclerView, false));
			owner = leaderboardFragment;
			rankView = (TextView)itemView.findViewById(R.id.rank);
			iconView = (ImageView)itemView.findViewById(R.id.icon);
			initialsView = (TextView)itemView.findViewById(R.id.initials);
			nameView = (TextView)itemView.findViewById(R.id.name);
			metricView = (TextView)itemView.findViewById(R.id.metric);
			daysView = (TextView)itemView.findViewById(R.id.days);
			tracksView = (TextView)itemView.findViewById(R.id.tracks);
			promptView = (TextView)itemView.findViewById(R.id.userPrompt);
			iconView.setClipToOutline(true);
			setItemEnabled(false);
		}


		@Override
		public void bindRow(IndexPath ip) {
			int section = ip.section;
			TextView daysTV = daysView;
			TextView rankTV = rankView;
			TextView nameTV = nameView;
			ImageView iconIV = iconView;
			TextView tracksTV = tracksView;
			TextView initialsTV = initialsView;
			TextView messageTV = promptView;
			TextView metricTV = metricView;
			// The placeholder row clears every stat field, because the view may have been bound to
			// real data before.
			boolean isMeRow = section==0 && !LeaderboardService.getInstance().isSignedIn();
			if (isMeRow) {
				nameTV.setText("Me");
				messageTV.setText("Sign in to post & see your stats");
				rankTV.setText("\u2026");
				initialsTV.setText("??");
				metricTV.setText(null);
				daysTV.setText(null);
				tracksTV.setText(null);
				iconIV.setImageBitmap(null);
				messageTV.setVisibility(View.VISIBLE);
			} else {
				DataMap user = null;
				if (ip.section==0) {
					user = (DataMap)LeaderboardService.getInstance().leaderboard.getObject("user");
				} else {
					user = (DataMap)((DataList)LeaderboardService.getInstance().leaderboard.getObject("leaderboard")).get(ip.row);
				}
				if (user!=null) {
					messageTV.setVisibility(View.GONE);
					String field = LeaderboardService.getInstance().queryParams.getString("order_by");
					String displayName = user.getString("display_name");
					// hide or anonymize attributes depending on settings
					if (LeaderboardService.getInstance().visibilityMode==0) {
						if (user.getBoolean("is_private"))
							displayName = "Anonymous";
						else {
							if (user.getBoolean("force_hide_display_name"))
								displayName = "Name Hidden";
						}
					}

					float metric;
					String dates;
					String tracks = "total_tracks";
					// When ordering by days or tracks, the metric column shows the first sortOrder
					// key, and that column reads the user's "total" value instead. For example,
					// with order_by total_tracks and sortOrder[0] "total_distance_vertical", the
					// metric is the vertical value, the tracks column reads "total", and the days
					// column reads "total_days_skied".
					if (field.equals("total_days_skied")) {
						String key0 = LeaderboardService.getInstance().sortOrder.get(0).toString();
						field = key0;
						metric = user.getFloat(key0);
						dates = "total";
					} else {
						if (field.equals("total_tracks")) {
							String key3 = LeaderboardService.getInstance().sortOrder.get(0).toString();
							field = key3;
							metric = user.getFloat(key3);
							tracks = "total";
						} else {
							metric = user.getFloat("total");
						}
						dates = "total_days_skied";
					}

					String s = user.getString("rank");
					LeaderboardService cont = LeaderboardService.getInstance();
					IndexPath callback = new IndexPath(ip);
					Bitmap ibm = null;
					// profile image: cached file while fresh, otherwise request it from the server
					if (user.getBoolean("has_profile_image")) {
						String userId = user.getString("urr_id");
						File file = new File(cont.profileImageDir, userId);
						// A cached profile image counts as fresh until five cache intervals after
						// the file was last modified; after that a new download is queued.
						if (file.exists() && System.currentTimeMillis() < AppContext.cacheIntervalMillis * 5L + file.lastModified()) {
							ibm = BitmapFactory.decodeFile(file.getPath());
						} else {
							String path = "users/" + userId + "/profile_image";
							Request.Builder builder = new Request.Builder();
							builder.url(LeaderboardService.apiBaseUrl + path);
							builder.addHeader("Authorization", "Bearer " + AppPrefs.getString("RT-AppAuthToken"));
							Request request = builder.build();
							ImageDownloadHandler handler = new ImageDownloadHandler(file, callback, 0);
							// The request sends the stored app token as a bearer header; the
							// handler gets the target file and a copy of the index path, so the
							// row shows initials for this bind.
							HttpClient.enqueue(0, request, handler);
						}
					}
					if (ibm!=null) {
						iconIV.setImageBitmap(ibm);
						initialsTV.setText(null);
					} else {
						iconIV.setImageBitmap(null);
						String in = "";
						if (displayName!=null) {
							// Initials are the concatenation of every capture group from the first
							// pattern that matches. If neither pattern matches, the first
							// character of the name is used, and an empty or null name gives empty
							// initials.
							Matcher m = ApiUtils.initialsPattern.matcher(displayName);
							boolean hasMatch = m.find();
							if (!hasMatch) {
								m = ApiUtils.initialsFallbackPattern.matcher(displayName);
								hasMatch = m.find(0);
							}

							if (hasMatch) {
								int i1 = m.groupCount();
								for (int k = 1; k <= i1; k++) {
									String gl = m.group(k);
									in = in + gl;
								}
							} else if (displayName.length() > 0)
									in = displayName.substring(0, 1);
						}

						// capitalize glyphs
						in = in.toUpperCase();
						initialsTV.setText(in);
					}

					rankTV.setText(s);
					// The current user's row is always labelled "Me", even when a display name was
					// resolved above.
					nameTV.setText(ip.section==0?"Me":displayName);
					// The metric column is filled only when the owner has a vertical tab;
					// otherwise it is cleared.
					if (owner.verticalTabIndex >= 0) {
						if (field.equals("total_distance_vertical")) {
							if (!ApiUtils.useMetric)
								metric *= 3.28084f;

							metricTV.setText(NumberFormat.getInstance().format((long)metric));
						} else if (field.equals("total_distance_surface")) {
								// Surface distance is in metres; for example 16093.44 m shows
								// "16.1" in km, or "10.0" when the unit is miles.
								if (!ApiUtils.useMetric)
									metric = metric / 1000f / 1.609344f;
								else
									metric /= 1000f;

								metricTV.setText(String.format("%.1f", metric));
							} else if (field.equals("speed_average") //
										|| field.equals("speed_max")) {
									// Speed is converted from m/s to km/h, and then to mph if
									// metric is off; for example 10 m/s gives 36.0 km/h, or 22.4
									// mph.
									double dm = metric * 3600f / 1000f;
									if (!ApiUtils.useMetric)
										dm /= 1.609344;

									metricTV.setText(String.format("%.1f", dm));
								} else
									metricTV.setText("??");
					} else
						metricTV.setText(null);

					// The days column is filled only when both the days tab and the tracks tab
					// exist.
					if (owner.daysTabIndex >= 0 && owner.tracksTabIndex >= 0) {
						String info = user.getString(dates);
						daysTV.setText(info);
					}

					// With a tracks tab the last column shows tracks; with only a days tab it
					// shows days there instead.
					if (owner.tracksTabIndex >= 0) {
						String key = user.getString(tracks);
						tracksTV.setText(key);
					} else if (owner.daysTabIndex >= 0) {
						String key2 = user.getString(dates);
						tracksTV.setText(key2);
					}
				}
			}
			// Only the current user's section is clickable, including the sign-in placeholder.
			setItemEnabled(ip.section==0);
		}
}
