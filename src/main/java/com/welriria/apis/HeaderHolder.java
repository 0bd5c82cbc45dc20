/*
 * Binds section headers for two list controllers. The track controller constructor takes a view
 * type, where 0 is an achievements header and 1 is the track detail header, and the contact
 * controller constructor always uses type 2. Each bind sets the inherited collapsible flag and,
 * for collapsible sections, shows an open or closed carat from the controller's
 * collapsibleSections state at that section index.
 */
package com.welriria.apis;

import android.graphics.Color;

import app.account.ApiUtils;
import app.account.AppContext;
import app.account.LeaderboardService;
import app.account.ProviderHolder;
import data.DataMap;

import com.welriria.SNT.R;

public final class HeaderHolder extends HeaderCellViewHolder {

		public final GroupedListController controller;

		public final int viewType;


		public HeaderHolder(TrackViewController controller, int viewType) {
			// Only view type 1 gets the track header layout; any other value passed here inflates
			// the achievement header layout.
			super(controller, viewType == 1 ? R.layout.listheader_track : R.layout.listheader_achievement);

			this.viewType = viewType;
			this.controller = controller;
		}


		public HeaderHolder(ContactViewController controller) {
			super(controller, R.layout.listheader_collapsible);
			this.viewType = 2;
			this.controller = controller;
		}


		@Override
		public void bindRow(IndexPath ip) {
			String title;
			ContactViewController cvc;
			switch (viewType) {
				case 0 : { // achievements
					TrackViewController cont = (TrackViewController)controller;
					DataMap section = TrackViewController.sectionData(cont, ip.section);
					DataMap h = (DataMap)section.getObject("header");
					bindHeader(h);
					int bgcolor = AppContext.theme.accentColor;
					itemView.setBackgroundColor(bgcolor);
					// if can't see text, invert it
					int textClr = ApiUtils.luminance(bgcolor) > 0.5 ? Color.BLACK : Color.WHITE;
					titleLabel.setTextColor(textClr);
					if (subtitleLabel!=null)
						subtitleLabel.setTextColor(textClr);
					if (headerButton!=null)
						headerButton.setColorFilter(textClr);

					// when no collapsible property, then not collapsible
					if (collapsible = section.getBoolean("collapsible"))
						headerButton.setImageResource(cont.collapsibleSections[ip.section]? R.drawable.carat_open : R.drawable.carat);

					// public leaderboard title info on sign in state
					if ("leaderboard".equals(h.getString("subclass"))) {
						// The title depends only on whether an auth token is present, and it
						// replaces the one set by bindHeader.
						boolean signedIn = LeaderboardService.getInstance().authToken !=null;
						titleLabel.setText(signedIn? "Public & Private Leaderboards" : "Public Leaderboards");
					}
					break;
				}

				case 1 : { // track detail
					TrackViewController cont2 = (TrackViewController)controller;
					DataMap section2 = TrackViewController.sectionData(cont2, ip.section);
					collapsible = section2.getBoolean("collapsible");
					DataMap h2 = (DataMap)section2.getObject("header");
					bindHeader(h2);
					// The track detail title is always built from the provider's display name
					// followed by " Details", replacing the header's own title.
					title = ProviderHolder.displayName().concat(" Details");
					titleLabel.setText(title);
					if (collapsible)
						headerButton.setImageResource(cont2.collapsibleSections[ip.section]? R.drawable.carat_open : R.drawable.carat);
					break;
				}

				// Contact headers are always collapsible, and their titles come from the contact
				// controller rather than from header data.
				default :
					cvc = (ContactViewController)controller;
					collapsible = true;
					title = cvc.titleForHeaderInSection(ip.section);
					titleLabel.setText(title);
					headerButton.setImageResource(cvc.collapsibleSections[ip.section]? R.drawable.carat_open : R.drawable.carat);
					break;
			}
		}
	}
