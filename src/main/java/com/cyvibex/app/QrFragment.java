package com.cyvibex.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvibex.core.model.Server;

/**
 * Scans a QR code with the device's scanner app. An app link is broadcast as VALID_QR_SCANNED, a
 * store redirect is opened, anything else is told on the screen.
 */
public class QrFragment extends Fragment {

    private static final int REQUEST_SCAN = 2;

    private TextView mMessageTextView;
    private String mScanned;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qr, container, false);

        mMessageTextView = view.findViewById(R.id.text_view_qr_message);
        view.findViewById(R.id.button_scan).setOnClickListener(v -> scan());

        scan();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.title_qr);

        // A result that came while paused is handled now, when MainActivity listens again.
        if (mScanned != null) {
            handleScanned();
        }
    }

    private void scan() {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");

        try {
            startActivityForResult(intent, REQUEST_SCAN);
        } catch (ActivityNotFoundException ex) {
            mMessageTextView.setText(R.string.qr_no_scanner);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_SCAN) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("SCAN_RESULT") != null) {
            mScanned = data.getStringExtra("SCAN_RESULT");
            if (isResumed()) {
                handleScanned();
            }
        }
    }

    private void handleScanned() {
        String url = mScanned;
        mScanned = null;

        if (Server.getInstance().isValidUrl(url)) {
            mMessageTextView.setText(R.string.qr_hint);

            Intent intent = new Intent("VALID_QR_SCANNED");
            intent.putExtra("QR_SCANNED_ID", Server.getInstance().getAppIdFromUrl(url));
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
        else if (Server.getInstance().isGooglePlayRedirect(url)) {
            mMessageTextView.setText(R.string.qr_hint);

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        else {
            mMessageTextView.setText(getString(R.string.qr_not_valid, url));
        }
    }
}
