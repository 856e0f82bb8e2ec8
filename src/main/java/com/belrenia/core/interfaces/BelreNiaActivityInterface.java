package com.belrenia.core.interfaces;

/**
 * What the activity hosting the incidence list offers it.
 */
public interface BelreNiaActivityInterface {

    void onFragmentAttached(String title);

    void createIncidence();
}
