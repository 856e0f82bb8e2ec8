/*
 * Finds the fragment that hosts a given view. It unwraps the view's context until it reaches a
 * FragmentActivity, then searches that activity's fragments and, depth first, their child
 * fragments for one whose root view contains the view. Returns null when no such fragment exists.
 */
package com.cyvibex.core.tools;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class ViewTools {

    public static Fragment findFragmentFromView(View view) {
        Context context = view.getContext();

        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) {
                FragmentActivity activity = (FragmentActivity) context;

                for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                    Fragment found = findFragmentRecursive(view, fragment);
                    if (found != null) {
                        return found;
                    }
                }
            }

            // The view's context may wrap the activity, so it is unwrapped layer by layer.
            context = ((ContextWrapper) context).getBaseContext();
        }

        return null;
    }

    private static Fragment findFragmentRecursive(View targetView, Fragment fragment) {
        if (fragment == null || fragment.getView() == null) return null;

        View fragmentView = fragment.getView();
        // A fragment is tested before its children, so the outermost fragment whose view holds the
        // target is returned.
        if (isDescendant(targetView, fragmentView)) {
            return fragment;
        }

        for (Fragment childFragment : fragment.getChildFragmentManager().getFragments()) {
            Fragment found = findFragmentRecursive(targetView, childFragment);
            if (found != null) {
                return found;
            }
        }

        return null;
    }

    private static boolean isDescendant(View child, View parent) {
        // Climbs the parents from the target, comparing each against the fragment's root, the
        // target itself included.
        while (child != null && child.getParent() instanceof View) {
            if (child == parent) return true;
            child = (View) child.getParent();
        }
        return false;
    }
}
