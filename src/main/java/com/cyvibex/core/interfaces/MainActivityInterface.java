package com.cyvibex.core.interfaces;

import androidx.appcompat.widget.Toolbar;

/**
 * What the activities that host an app's contents (MainActivity, AppActivity) offer them.
 */
public interface MainActivityInterface {

    Toolbar getToolbar();

    void setTitle(String title);
}
