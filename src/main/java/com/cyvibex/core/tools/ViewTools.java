package com.cyvibex.core.tools;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.u_2;

import java.util.List;

public class ViewTools {

    public static Fragment findFragmentFromView(View view) {
        Context context = view.getContext();

        while (context instanceof ContextWrapper) {
            if (context instanceof u_2) {
                u_2 activity = (u_2) context;

                for (Fragment fragment : (List<Fragment>) activity.getSupportFragmentManager().A0()) {
                    Fragment found = findFragmentRecursive(view, fragment);
                    if (found != null) {
                        return found;
                    }
                }
            }

            context = ((ContextWrapper) context).getBaseContext();
        }

        return null;
    }

    private static Fragment findFragmentRecursive(View targetView, Fragment fragment) {
        if (fragment == null || fragment.getView() == null) return null;

        View fragmentView = fragment.getView();
        if (isDescendant(targetView, fragmentView)) {
            return fragment;
        }

        for (Fragment childFragment : (List<Fragment>) fragment.getChildFragmentManager().A0()) {
            Fragment found = findFragmentRecursive(targetView, childFragment);
            if (found != null) {
                return found;
            }
        }

        return null;
    }

    private static boolean isDescendant(View child, View parent) {
        while (child != null && child.getParent() instanceof View) {
            if (child == parent) return true;
            child = (View) child.getParent();
        }
        return false;
    }
}
