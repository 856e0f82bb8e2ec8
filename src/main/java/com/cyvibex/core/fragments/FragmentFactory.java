/*
 * Turns a content JSON object into a content fragment according to its "kind" string. getFragment
 * does the mapping: most kinds build a fragment through that class's newInstance. "gi" and "sh"
 * act at once and give null, as do unknown kinds and any exception. newInstance replaces a null
 * with ErrorFragment, then asks the fragment whether it is navigable. If not, it posts the
 * fragment's startPendingIntent 100 ms later and returns null instead of a Fragment.
 */
package com.cyvibex.core.fragments;

import android.app.Activity;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import com.cyvibex.core.model.GiLauncher;

import org.json.JSONObject;

public class FragmentFactory {

    /**
     * Fragments created from content must say whether they are shown as a Fragment, and run
     * startPendingIntent when they are not. createNavigableFragment must return a non-null
     * Boolean, since newInstance unboxes it.
     */
    public interface ContentFragment {
        Boolean createNavigableFragment();
        void startPendingIntent(Activity activity);
    }

    public static ContentFragment getFragment(JSONObject content, AppFragment appFragment) {
        ContentFragment fragment;
        try {
            // getString throws when "kind" is missing or not a string; the catch below turns that
            // into null.
            String kind = content.getString("kind");
            switch (kind) {
                case "sc":
                    fragment = SourceFragment.newInstance(content, appFragment);
                    break;
                case "ca":
                    fragment = CallFragment.newInstance(content, appFragment);
                    break;
                case "ce":
                    fragment = CalendarEventFragment.newInstance(content, appFragment);
                    break;
                case "al":
                    fragment = AlertFragment.newInstance(content, appFragment);
                    break;
                case "lk":
                    fragment = LinkFragment.newInstance(content, appFragment);
                    break;
                case "ln":
                    fragment = Alias.getLinkedFragment(content, appFragment);
                    break;
                case "qr":
                    fragment = Qr.getLinkedFragment(content, appFragment);
                    break;
                case "dl":
                    fragment = DetailListFragment.newInstance(content, appFragment);
                    break;
                case "im":
                    fragment = ImageFragment.newInstance(content, appFragment);
                    break;
                case "ig":
                    fragment = ImageGalleryFragment.newInstance(content, appFragment);
                    break;
                case "mt":
                    fragment = MailFragment.newInstance(content, appFragment);
                    break;
                case "fd":
                    fragment = FeedFragment.newInstance(content, appFragment);
                    break;
                case "fd.Detail":
                    fragment = FeedDetailFragment.newInstance(content, appFragment);
                    break;
                case "vd":
                    fragment = VideoFragment.newInstance(content, appFragment);
                    break;
                case "ly":
                    fragment = LayoutFragment.newInstance(content, appFragment);
                    break;
                case "ct":
                    fragment = ContactFragment.newInstance(content, appFragment);
                    break;
                case "tf":
                    fragment = TextFragment.newInstance(content, appFragment);
                    break;
                case "pd":
                    fragment = PdfFragment.newInstance(content, appFragment);
                    break;
                case "gi":
                    // Launches directly with the app fragment's context cast to Activity, and
                    // nothing is returned. A failed cast or launch is caught below like any other
                    // error.
                    GiLauncher.start((Activity)appFragment.getContext(), content, appFragment.getApp());
                    fragment = null;
                    break;
                case "cf":
                    fragment = ContactFormFragment.newInstance(content, appFragment);
                    break;
                case "mp":
                    fragment = MapFragment.newInstance(content, appFragment);
                    break;
                case "ac":
                    fragment = ActionFragment.newInstance(content, appFragment);
                    break;
                case "rl":
                    fragment = RelationFragment.newInstance(content, appFragment);
                    break;
                case "sh":
                    // The sheet is handed to the app fragment to display rather than returned.
                    appFragment.displaySheet(SheetFragment.newInstance(content, appFragment));
                    fragment = null;
                    break;
                default:
                    fragment = null;
            }
        } catch (Exception e) {
            fragment = null;
        }
        return fragment;
    }

    public static Fragment newInstance(JSONObject content, AppFragment appFragment) {
        ContentFragment fragment = getFragment(content, appFragment);
        if (fragment == null) {
            fragment = ErrorFragment.newInstance(content, appFragment);
        }
        // new Handler() binds to the calling thread's Looper, so this method must be called on a
        // thread that has one, such as the main thread.
        Boolean createNavigableFragment = fragment.createNavigableFragment();
        if (!createNavigableFragment) {
            final ContentFragment f = fragment;
            // appFragment.getActivity() is read when the delayed call runs, not when it is posted.
            new Handler().postDelayed(() -> f.startPendingIntent(appFragment.getActivity()), 100);
        }
        // The cast relies on every navigable ContentFragment also being a Fragment.
        return createNavigableFragment ? (Fragment) fragment : null;
    }
}
