package com.welriria.apis;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;

public final class DialogClickHandler implements DialogInterface.OnClickListener {

    public final int kind;
    public final GroupMembersFragment owner;

    public DialogClickHandler(GroupMembersFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kind 0 opens the contact email picker once READ_CONTACTS is granted; until then it asks
        // for it, and the next click opens the picker.
        if (kind == 0) {
            if (owner.host.checkPermission(Manifest.permission.READ_CONTACTS)) {
                final Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                intent.setType("vnd.android.cursor.dir/email_v2");
                // Request code of the contact picker
                owner.startActivityForResult(intent, 121);
            } else {
                owner.host.requestPermission(Manifest.permission.READ_CONTACTS);
            }
        } else {
            // Any other kind sends the typed text, as it stands, to addMembersByEmail.
            String items = owner.emailField.getText().toString();
            owner.addMembersByEmail(items);
        }
    }
}
