/*
 * Binds one achievement or campaign row in the track screen's list. The row's section identifier
 * chooses the list from the leaderboard service, and the record at the row index supplies the
 * name, rank text, description and aux text. Records with subtype below 3 are highlighted when a
 * reward is allowed, and higher subtypes are highlighted when their milestone is reached. The
 * badge comes from a cached file, a background download, a named drawable, or the default award
 * drawable, in that order of preference.
 */
package com.welriria.apis;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.account.AppContext;
import app.account.HttpClient;
import app.account.ImageDownloadHandler;
import app.account.LeaderboardService;
import data.DataMap;

import com.welriria.SNT.R;

import java.io.File;
import java.util.HashMap;

public final class AchievementRowHolder extends BaseCellViewHolder {

		public final TextView achievementView;
		public final TextView commentView;
		public final TextView rankView;
		public final ImageView badgeView;
		public final ImageView checkView;
		public final TextView auxView;
		public final TrackViewController controller;


		/**
		 * The row starts disabled and only becomes enabled in bindRow when a reward or milestone
		 * applies; the rank text always uses the theme accent colour.
		 */
		public AchievementRowHolder(TrackViewController ctrl) {
			super(ctrl, ctrl.vInflater.inflate(R.layout.listrow_achievement, ctrl.recyclerView, false));
			controller = ctrl;
			achievementView = (TextView)itemView.findViewById(R.id.achievement);
			commentView = (TextView)itemView.findViewById(R.id.comment);
			rankView = (TextView)itemView.findViewById(R.id.rank);
			badgeView = (ImageView)itemView.findViewById(R.id.image);
			checkView = (ImageView)itemView.findViewById(R.id.checkimage);
			auxView = (TextView)itemView.findViewById(R.id.auxinfo);
			rankView.setTextColor(AppContext.theme.accentColor);
			setItemEnabled(false);
        }


		@Override
		public void bindRow(IndexPath ip) {
			// A section whose identifier is "track_campaigns" reads from the campaigns list, and
			// every other section reads from achievements; in both cases ip.row is the index into
			// the chosen list.
			DataMap achievements_data = TrackViewController.sectionData(controller, ip.section);
			DataMap record;
			String identifier = achievements_data.getString("identifier");
			if ("track_campaigns".equals(identifier)) {
				record = LeaderboardService.getInstance().campaigns.getMap(ip.row);
			} else {
				record = LeaderboardService.getInstance().achievements.getMap(ip.row);
			}

			int subType = record.getInt("subtype");
			HashMap sm = record.map;
			String name = record.getString("name");
			achievementView.setText(name);
			// displayValue wins. Subtype 1 falls back to displayDate. Otherwise the rank text is
			// cleared.
			boolean hasDisplayValue = sm.containsKey("displayValue");
			if (hasDisplayValue)
				rankView.setText(record.getString("displayValue"));
			else if (subType==1)
				rankView.setText(record.getString("displayDate"));
			else
				rankView.setText(null);
			String aux = record.getString("auxInfo");
			auxView.setText(aux);
			String s = record.getString("description");
			// For subtype 0 to 2 the description gets the date appended; for example "Ten runs"
			// with displayDate D becomes "Ten runs (D)". With an empty description, subtype 1
			// leaves it empty because its date is already in the rank view.
			if (subType < 3) {
				rankView.setAlpha(1);
				if (s==null || s.length()<=0) {
					if (subType!=1)
						s = record.getString("displayDate");
				} else {
					String date = record.getString("displayDate");
					s = s + " (" + date + ")";
				}

				boolean allowed = record.getBoolean("rewardAllowed");
				// Rows are rebound with other records, so each branch resets the check icon, the
				// background and the enabled state that the other branch sets.
				if (allowed) {
					checkView.setVisibility(View.VISIBLE);
					checkView.setImageDrawable(AppContext.context.getDrawable(R.drawable.giftbox));
					itemView.setBackgroundColor(-68620);
					setItemEnabled(true);
				} else {
					checkView.setVisibility(View.INVISIBLE);
					itemView.setBackground(null);
					setItemEnabled(false);
				}
			} else {
				// Milestone rows dim the rank text to half alpha until the milestone is reached;
				// the check image keeps whatever drawable it last had.
				boolean milestoneReached = record.getBoolean("milestoneReached");
				if (milestoneReached) {
					setItemEnabled(true);
					checkView.setVisibility(View.VISIBLE);
					rankView.setAlpha(1);
					itemView.setBackgroundColor(-68620);
				} else {
					setItemEnabled(false);
					checkView.setVisibility(View.INVISIBLE);
					rankView.setAlpha(0.5f);
					itemView.setBackground(null);
				}
			}

			// award image: load existing file or download from url
			commentView.setText(s);
			if (sm.containsKey("badge_image")) {
				LeaderboardService service = LeaderboardService.getInstance();
				IndexPath callback = new IndexPath(ip);
				Bitmap bitmap = null;
				String imageUrl = record.getString("badge_image");
				if (imageUrl!=null) {
					// The cache file name is the part after the last slash, so "a/b/badge.png"
					// gives "badge.png"; a URL with no slash uses the whole string, because
					// lastIndexOf returns -1.
					String filename = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
					File file = new File(service.badgeImageDir, filename);
					if (file.exists()) {
						// cached badge file
						bitmap = BitmapFactory.decodeFile(file.getPath());
					} else {
						// not cached yet: download it
						ImageDownloadHandler h = new ImageDownloadHandler(file, callback, 1);
						// The badge stays blank for this bind; the handler is given the target
						// file and its own copy of the index path, so the binder's reused
						// IndexPath is not shared.
						HttpClient.download(imageUrl, h);
					}
				}

				if (bitmap!=null)
					badgeView.setImageBitmap(bitmap);
				else
					badgeView.setImageBitmap(null);
			} else if (sm.containsKey("badge")) {
					String key = record.getString("badge");
					Drawable d = AppContext.drawableNamed(key);
					badgeView.setImageDrawable(d);
				} else {
					Drawable d = AppContext.drawableNamed("tr_award");
					badgeView.setImageDrawable(d);
				}
		}
	}
