/*
 * Binds the sign-in header in the track list. The banner and icons are tinted with the theme
 * accent colour, and the subtitle reflects the auth state. Tapping the header opens the account
 * screen.
 */
package com.welriria.apis;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import app.account.ApiUtils;
import app.account.AppContext;
import app.account.AuthManager;
import app.account.LeaderboardService;
import data.DataMap;

import com.welriria.SNT.R;

public final class SignInHeaderHolder extends HeaderCellViewHolder {

		public final ImageView banner;
		public final TrackViewController controller;


		public SignInHeaderHolder(TrackViewController ctrl) {
			super(ctrl, R.layout.listheader_signin);
			this.controller = ctrl;
			banner = (ImageView)itemView.findViewById(R.id.bannerImage);
		}


		@Override
		public void onClick(View v) {
			super.onClick(v);
			// show account screen
			AuthManager.getInstance().showAccount(controller.host, false);
		}


		@Override
		public void bindRow(IndexPath ip) {
			DataMap section = TrackViewController.sectionData(controller, ip.section);
			DataMap h = (DataMap)section.getObject("header"); // signin
			bindHeader(h);
			Drawable banndraw = AppContext.drawableNamed(h.getString("banner"));
			banner.setImageDrawable(banndraw);
			int bgcolor = AppContext.theme.accentColor;
			banner.setColorFilter(bgcolor);
			headerImage.setColorFilter(bgcolor);
			secondaryImage.setColorFilter(bgcolor);

			// set signed-in message detail
			AuthManager auth = AuthManager.getInstance();
			DataMap user = auth.user;
			boolean haveToken = LeaderboardService.getInstance().authToken!= null;
			String s = "Tap to sign up and join MyTracks";
			// With a token, the user's display name is read, so auth.user must be set. Without a
			// token, a known user gets "Tap to sign in" and no user keeps the sign-up prompt.
			if (haveToken) {
				String name = user.getString("display_name");
				s = "Signed in as \u201c" + name + "\u201d\nTap to manage your profile";
			} else {
				if (user!=null) {
					s = "Tap to sign in";
				}

			}
			subtitleLabel.setText(s);

			// A background colour is applied only when the header defines one; otherwise the row
			// keeps its current background.
			if (h.map.containsKey("backgroundColor")) {
				String hexstring = h.getString("backgroundColor");
				int bgcolor2 = ApiUtils.parseColor(hexstring);
				itemView.setBackgroundColor(bgcolor2);
			}
		}
	}
