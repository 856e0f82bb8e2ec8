package com.cyvibex.core.fragments;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Mail content: opens a mail app with the "email" recipient, "subject" and "body" filled in,
 * instead of showing its own screen.
 */
public class MailFragment extends BaseContentFragment implements FragmentFactory.ContentFragment {

    private String mEmail;
    private String mSubject;
    private String mBody;

    public static MailFragment newInstance(JSONObject content, AppFragment appFragment) {
        MailFragment mailFragment = new MailFragment();
        mailFragment.configure(content, appFragment);
        mailFragment.mEmail = mailFragment.getData().optString("email");
        mailFragment.mSubject = mailFragment.getData().optString("subject");
        mailFragment.mBody = mailFragment.getData().optString("body");
        return mailFragment;
    }

    @Override
    public Boolean createNavigableFragment() {
        // No navigable fragment is created for this content.
        return false;
    }

    @Override
    public void startPendingIntent(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // EXTRA_EMAIL takes an array of addresses, even for a single recipient.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mEmail});
        intent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
        intent.putExtra(Intent.EXTRA_TEXT, mBody);
        activity.startActivity(intent);
    }
}
