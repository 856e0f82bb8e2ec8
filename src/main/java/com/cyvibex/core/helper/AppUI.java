/*
 * Drives the options menu for one app screen. configureMenu shows or hides the favourite toggles
 * from the global Config and the app's favourite flag, and removes the email, phone, map and
 * locale items when the App lacks that data. onOptionsItemSelected sends a tapped item either to
 * an in-place state change (favourite toggle, locale picker) or to an outgoing Intent built from
 * the App's JSON fields. After a favourite toggle it saves the App and calls configureMenu again
 * on the same Menu, so both methods must be given the same Menu and App.
 */
package com.cyvibex.core.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.model.LatLng;
import com.cyvibex.core.R;
import com.cyvibex.core.fragments.AppFragment;
import com.cyvibex.core.model.App;
import com.cyvibex.core.model.Config;
import com.cyvibex.core.model.Server;

public class AppUI {

    /**
     * Favourite items are only hidden, so a later call can show them again. Email, phone, map and
     * locale items are removed outright, so a later call cannot bring them back.
     */
    public static void configureMenu(Menu menu, App appInfo) {

        // Add / Remove favorites

        if (Config.getInstance().hasMenu() == false) {
            menu.findItem(R.id.action_add_favorites).setVisible(false);
            menu.findItem(R.id.action_remove_favorites).setVisible(false);
        }
        else {

            if (Config.getInstance().canBeFavorite() == false) {

                menu.findItem(R.id.action_add_favorites).setVisible(false);
                menu.findItem(R.id.action_remove_favorites).setVisible(false);

                if (appInfo.isFavorite()) {
                    menu.findItem(R.id.action_add_favorites).setVisible(false);
                }
                else {
                    menu.findItem(R.id.action_remove_favorites).setVisible(false);
                }
            }
            else {
                menu.findItem(R.id.action_add_favorites).setVisible(!appInfo.isFavorite());
                menu.findItem(R.id.action_remove_favorites).setVisible(appInfo.isFavorite());
            }
        }

        // Remove actions if this info is not stored

        // Email
        if (appInfo.getEmail().isEmpty() || appInfo.getEmail().equals("null")) {
            menu.removeItem(R.id.action_email);
        }

        // Phone
        if (appInfo.getPhone().isEmpty() || appInfo.getPhone().equals("null")) {
            menu.removeItem(R.id.action_phone);
        }

        // Map
        if (appInfo.getLatLng() == null) {
            menu.removeItem(R.id.action_map);
        }

        // Locale

        if (appInfo.getLocales().length() == 0) {
            menu.removeItem(R.id.action_locale);
        }

    }


    /**
     * Returns true only for items that start another activity; the locale and favourite items and
     * any id not listed here return false.
     */
    public static boolean onOptionsItemSelected(  Activity activity, Menu menu, MenuItem item, 
                                                  App appInfo, String contentId, AppFragment appFragment) {

        Intent intent;
        int id = item.getItemId();

        if (id == R.id.action_locale) {

            if (appFragment != null) {
                // When appFragment is null, the locale item does nothing.
                appFragment.selectLocale();
            }
            return false;

        } else if (id == R.id.action_add_favorites) {

            appInfo.setFavorite(true);
            appInfo.save();
            // save() persists the new flag and its timestamp, then the same menu is refreshed so
            // the add item hides and the remove item appears at once.
            configureMenu(menu, appInfo);
            return false;

        } else if (id == R.id.action_remove_favorites) {

            appInfo.setFavorite(false);
            appInfo.save();
            configureMenu(menu, appInfo);
            return false;

        } else if (id == R.id.action_email) {

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{appInfo.getEmail()});
            activity.startActivity(emailIntent);

            return true;

        } else if (id == R.id.action_phone) {

            intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + appInfo.getPhone()));
            activity.startActivity(intent);

            return true;

        } else if (id == R.id.action_map) {

            LatLng appLatLng = appInfo.getLatLng();

            // Example: latitude 40.4, longitude -3.7 and title Shop give
            // geo:40.4,-3.7?q=40.4,-3.7(Shop), a point labelled with the app title.
            intent = new Intent(Intent.ACTION_VIEW, 
                    Uri.parse("geo:" + appLatLng.latitude + "," + appLatLng.longitude + 
                            "?q=" + appLatLng.latitude + "," + appLatLng.longitude + "(" + appInfo.getTitle() + ")"));
            activity.startActivity(intent);

            return true;

        } else if (id == R.id.action_contact) {

            intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.NAME, appInfo.getTitle());

            // Phone and email get the same empty and "null" checks as configureMenu; the address
            // from getAddress is only checked for emptiness because it is built as plain text.
            if ( (appInfo.getPhone().isEmpty() == false) && (appInfo.getPhone().equals("null") == false)) {

                intent.putExtra(ContactsContract.Intents.Insert.PHONE, appInfo.getPhone());
            }

            if ( (appInfo.getEmail().isEmpty() == false) && appInfo.getEmail().equals("null") == false) {

                intent.putExtra(ContactsContract.Intents.Insert.EMAIL, appInfo.getEmail());
            }

            if (appInfo.getAddress().isEmpty() == false) {

                intent.putExtra(ContactsContract.Intents.Insert.POSTAL, appInfo.getAddress());
            }

            activity.startActivityForResult(intent, 0);

            return true;

        } else if (id == R.id.action_share) {

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);

            String shareAppId;

            // An empty id or the default content id shares the app itself as "@" plus its id; any
            // other content is prefixed with "-", the prefix that App.getContent strips again.
            if (contentId.isEmpty() || contentId.equals(appInfo.getDefaultContentId())) {

                shareAppId = "@" + appInfo.getId();
            } else {

                shareAppId = "-" + contentId;
            }

            // The check starts at index 1 to skip the one-character prefix. A contentId that is
            // itself a full http or https address is shared with the prefix dropped; any other id
            // is appended to the server app URL, so id abc becomes SERVER_APP_URL followed by
            // @abc.
            if (shareAppId.startsWith("http://", 1) || shareAppId.startsWith("https://", 1)) {

                shareAppId = shareAppId.substring(1);
            } else {

                shareAppId = Server.SERVER_APP_URL + shareAppId;
            }

            sendIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.core_share_message) + " " + shareAppId);
            sendIntent.setType("text/plain");

            activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.core_share_with)));

            return true; 

        }

        return false;

    }

}
