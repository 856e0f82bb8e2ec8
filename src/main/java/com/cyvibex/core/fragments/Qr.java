package com.cyvibex.core.fragments;

/**
 * QR content: like an alias, it stands for the content its visible item (or "default") links to.
 * getLinkedFragment is Alias's.
 */
public class Qr extends Alias {
}
