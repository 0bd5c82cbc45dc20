/*
 * Lists the members of one leaderboard group in a single section and lets the group's owner add
 * and remove them. onCreate finds the group by name in LeaderboardService's group list, and row
 * counts, edit checks and requests then read its "leadGroupMembers" list and "is_owner" flag.
 * Members are added through a dialog that takes an email address or opens the contact picker; both
 * routes end in addMembersByEmail. Removal goes through a confirmation dialog, and pull-to-refresh
 * asks the service to reload the members.
 */
package com.welriria.apis;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welriria.SNT.R;

import java.util.ArrayList;

import app.account.LeaderboardService;
import app.account.AppContext;
import data.DataList;
import data.DataMap;
import data.StringAttribute;

public class GroupMembersFragment extends GroupedListController {
	
	public DataMap group;
	public TextView emailField;
	public final ControllerReceiver refreshReceiver = new ControllerReceiver(this,12);
	
	@Override
	public final boolean canEditItemAt(IndexPath indexPath) {
		// Swipe-to-remove is offered only when the viewer owns the group and the row's member is
		// not an owner, so owners cannot be removed here.
		DataMap entry = (DataMap)((DataList)group.get("leadGroupMembers")).get(indexPath.row);
		
		return group.getBoolean("is_owner")&&!entry.getBoolean("is_owner");
	}
	
	@Override
	public final BaseCellViewHolder holderForType(int type) {
		// Every row uses the same holder, since the single section makes viewTypeAt always 0.
		return new SummaryRowHolder(this,2);
	}
	
	@Override
	public final int numberOfRowsInSection(int section) {
		// The group is null when no group matched the name in onCreate; zero rows are shown then.
		if (group != null) {
			DataList memberArray = (DataList)group.get("leadGroupMembers");
			
			if (memberArray != null) {
				return memberArray.list.size();
			}
		}
		return 0;
	}
	
	@Override
	public final int numberOfSections() {
		return 1;
	}
	
	@Override
	public final void onActivityResult(int requestCode,int resultCode,Intent rData) {
		// Only an OK result for request 121 is handled: the returned URI is queried and the first
		// row's Phone.NUMBER value goes to addMembersByEmail. Any failure, such as an empty
		// cursor, is printed, and the cursor is still closed.
		if (requestCode == 121&&resultCode == Activity.RESULT_OK) {
			Cursor cursor = null;
			
			try {
				cursor = host.getContentResolver().query(
						rData.getData(), new String[]{
								ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
								ContactsContract.CommonDataKinds.Phone.NUMBER
						}, null, null, null);
				int emailColumnIndex = cursor.getColumnIndex(
						ContactsContract.CommonDataKinds.Phone.NUMBER);
				
				cursor.moveToFirst();
				addMembersByEmail(cursor.getString(emailColumnIndex));
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}
	
	@Override
	public final void onCreate(Bundle state) {
		super.onCreate(state);
		
		LeaderboardService master = LeaderboardService.instance();
		String groupName = args.getString("groupName");
		ArrayList groupList = master.groups.list;
		DataMap targetGroup = null;
		
		// Linear scan where the first exact, case-sensitive group_name match wins; if none
		// matches, group stays null.
		for (Object groupEntry : groupList) {
			DataMap groupMap = (DataMap) groupEntry;

			if (groupMap.getString("group_name").equals(groupName)) {
				targetGroup = groupMap;
				break;
			}
		}
		
		group = targetGroup;
		lFilter = new IntentFilter(LeaderboardService.groupsUpdatedAction);
		lReceiver = refreshReceiver;
		isGrouped = true;
		footersEnabled(true);
		refreshEnabled(true);
	}
	
	@Override
	public final void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.leaderboard_group_member,menu);
		// Non-owners lose the add-member item, in line with canEditItemAt, so only owners can
		// change membership.
		if (!group.getBoolean("is_owner")) {
			menu.removeItem(R.id.leaderGroupMember);
		}
		host.configureMenu(menu);
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.leaderGroupMember) {
			@SuppressLint("InflateParams") View view = host.getLayoutInflater().inflate(
					R.layout.alert_addressview,null);
			TextView messageText = ((TextView)view.findViewById(R.id.message));

			// The layout's phone field serves as the email input here and is kept in the
			// emailField member rather than a local.
			emailField = view.findViewById(R.id.phone);
			messageText.setText("Enter the member's email address");
			emailField.setHint("Email address");
			emailField.setInputType(InputType.TYPE_CLASS_TEXT|
									InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(host,
					R.style.DialogTheme);
			alertBuilder.setView(view).setTitle("Add A Group Member");
			alertBuilder.setPositiveButton("Add", new DialogClickHandler(this, 1));
			alertBuilder.setNegativeButton("Cancel", new DialogButtonListener(3));

			// Third button opens the contact picker
			DialogClickHandler contactsHandler = new DialogClickHandler(this, 0);
			alertBuilder.setNeutralButton("Find in Contacts", contactsHandler);

			AlertDialog dialog = alertBuilder.create();
			dialog.setOnShowListener(new DialogShowListener(this, 2));
			host.showDialog(dialog, "GroupMemberAlert",
					false, false);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	public final void addMembersByEmail(String address) {
		// Wraps the single address in a list under "member_emails" and POSTs it; for resort id 12
		// and group id g7 the path is resorts/12/user_groups/g7/user_group_memberships/bulk_add.
		// The local member list is not changed here.
		DataList params = new DataList();
		params.add(new StringAttribute(address));
		LeaderboardService master = LeaderboardService.instance();
		DataMap body = new DataMap();
		body.put(params,"member_emails");
		master.sendRequest(body,"resorts/"+AppContext.settings.resortId()+
				 "/user_groups/"+group.getString("group_id")+
				 "/user_group_memberships/bulk_add","POST");
	}
	
	@Override
	public final void removeItemAt(IndexPath indexPath) {
		DataMap membership = (DataMap)((DataList)group.get("leadGroupMembers")).get(indexPath.row);
		// Nothing is removed yet: the Remove listener gets the membership map and the Cancel
		// listener gets the index path.
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(host,R.style.DialogTheme);
		alertBuilder.setTitle("Really remove "+membership.getString("display_name")+" from group?");
		alertBuilder.setIcon(R.drawable.ic_dialog_alert);
		alertBuilder.setPositiveButton("Remove",new DialogClickListener(this,membership,2));
		alertBuilder.setNegativeButton("Cancel",new DialogClickListener(this,indexPath,1));
		host.showDialog(alertBuilder.create(),
				"RemoveMemberAlert",false,false);
	}
	
	@Override
	public final void startRefresh() {
		LeaderboardService.instance().loadMembers(group,new PostResultCallback(this,2));
	}
	
	@Override
	public final void tappedAt(IndexPath indexPath) {
	
	}
	
	@Override
	public final String titleForFooterInSection(int section) {
		// The footer hint appears only for owners; null leaves non-owners without a footer.
		return group.getBoolean("is_owner")? "Tap + to add a member. Swipe to remove a member.":null;
	}
	
	@Override
	public final int viewTypeAt(IndexPath indexPath) {
		return indexPath.section;
	}
}
