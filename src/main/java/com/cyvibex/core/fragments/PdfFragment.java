/*
 * Shows a PDF from the content's data in a PDFView, downloading it first into the app's files
 * directory unless a non-empty, readable copy is already there. onViewCreated starts downloadPDF
 * once onCreateView has found the views. The download streams into mFile through Ion and rejects
 * responses whose content type does not mention PDF. It reports progress to the bar and label,
 * then loads the file on success or deletes it on failure. onDestroy cancels a download still
 * running, and the menu action opens mUrl in another app.
 */
package com.cyvibex.core.fragments;

import com.koushikdutta.ion.future.ResponseFuture;

import com.koushikdutta.ion.Ion;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.cyvibex.core.R;
import com.cyvibex.core.model.Server;

import java.io.File;
import java.util.concurrent.CancellationException;

import org.json.JSONObject;

public class PdfFragment extends BaseContentFragment implements FragmentFactory.ContentFragment {
    private PDFView mPdfView;
    private ProgressBar mProgressBar;
    private TextView mTextViewProgress;
    /**
     * Pending download; null until downloadPDF starts one. It is cancelled by the header check and
     * by onDestroy.
     */
    private ResponseFuture<File> mDownloadPdfTask = null;
    /**
     * Local file named from getPdfName; on success it is replaced by the File the download
     * returns.
     */
    private File mFile;
    /**
     * Set by downloadPDF, which runs from onViewCreated, and read by the "open link" menu action.
     */
    private String mUrl;

    /**
     * True only when both the read and the write storage permissions are granted.
     */
    private boolean checkWritePermission() {
        return getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Does nothing when no file is set or it is already gone, so it can be called on every failure
     * path.
     */
    private void deleteFile() {
        if(mFile != null && mFile.exists()) {
            mFile.delete();
        }
    }

    private void downloadPDF() {
        // With "externalPdf" true, "pdf" holds the whole URL. Otherwise it is a name appended to
        // the server path, so "guide" gives SERVER_APP_URL + "resource/pdf/guide".
        mUrl = getData().optBoolean("externalPdf") ?
                getData().optString("pdf") :
                Server.SERVER_APP_URL + "resource/pdf/" + getData().optString("pdf");
        // For an internal "guide" this is <filesDir>/guide.pdf. External URLs are named by their
        // hash, so the same URL maps to the same cached file.
        String filePath = getActivity().getFilesDir().getPath() + "/" + getPdfName() + ".pdf";
        this.mFile = new File(filePath);
        // An existing file is a cache hit only if it has bytes and can be read. A zero-length or
        // unreadable one is deleted and downloaded again.
        if(mFile.exists()) {
            if(mFile.length() > 0 && mFile.canRead()) {
                loadPDF();
                return;
            } else {
                deleteFile();
            }
        }
        try { mFile.createNewFile(); } catch (Exception ex) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dialog_error_title)
                    .setMessage(ex.getMessage())
                    .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
                        dialog.dismiss();
                        getActivity().onBackPressed();
                    })
                    .setCancelable(false)
                    .show();
            // Nothing is downloaded into a file that could not be made.
            return;
        }
        this.mDownloadPdfTask = Ion.with(getActivity()).load("GET", mUrl)
            .onHeaders(response -> {
                // Accepts the response only when a content-type header exists and contains "pdf".
                // Anything else, such as an HTML error page, is cancelled, and the callback below
                // then deletes the partly written file.
                if(response != null && response.getHeaders().get("content-type") != null && response.getHeaders().get("content-type").contains("pdf")) {
                    return;
                }
                this.mDownloadPdfTask.cancel();
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_error_title)
                        .setMessage(R.string.dialog_error_loading)
                        .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
                            dialog.dismiss();
                            getActivity().onBackPressed();
                        })
                        .setCancelable(false)
                        .show();
            })
            .progress((transferredBytes, totalBytes) -> {
                // The views are only touched on the UI thread, so each update is posted there.
                getActivity().runOnUiThread(() -> {
                    mProgressBar.setIndeterminate(false);
                    // The bar counts in KiB. For example, 3,145,728 of 6,291,456 bytes gives
                    // progress 3072 of 6144, and the label reads "3.00 Mb / 6.00 Mb".
                    mProgressBar.setMax((int)totalBytes / 1024);
                    mProgressBar.setProgress((int)transferredBytes / 1024);
                    mTextViewProgress.setText(String.format("%.2f Mb / %.2f Mb",
                            transferredBytes / 1024l / 1024f, totalBytes / 1024l / 1024f));
                });
            })
            .write(mFile);
        // On success the file is loaded. On any error the file is deleted, so a broken partial
        // download is never taken as a cache hit later.
        this.mDownloadPdfTask.setCallback((error, result) -> {
            if(error == null) {
                mFile = result;
                loadPDF();
            } else {
                deleteFile();
                // A cancel (a non-PDF answer, which has its own dialog, or leaving the screen) shows nothing
                if (error instanceof CancellationException) return;
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_error_title)
                        .setMessage(error.getMessage())
                        .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
                            dialog.dismiss();
                            getActivity().onBackPressed();
                        })
                        .setCancelable(false)
                        .show();
            }
        });

    }

    /**
     * Internal PDFs use their name as given. An external URL becomes the decimal text of its
     * String hash code, which can be negative.
     */
    private String getPdfName() {
        if (getData().optBoolean("externalPdf")) {
            return String.valueOf(getData().optString("pdf").hashCode());
        } else {
            return getData().optString("pdf");
        }
    }

    /**
     * Hides the progress views first, so they disappear even if loading fails. A file the viewer
     * throws on is deleted, so the next visit downloads it again.
     */
    private void loadPDF() {
        this.mProgressBar.setVisibility(View.GONE);
        this.mTextViewProgress.setVisibility(View.GONE);

        try {
            this.mPdfView.fromFile(this.mFile)
                    .enableAnnotationRendering(true)
                    .load();
        } catch (Exception ex) {
            deleteFile();
        }
    }

    /**
     * Only configures the fragment; nothing is downloaded until the view is created.
     */
    public static PdfFragment newInstance(JSONObject content, AppFragment fragment) {
        PdfFragment myFragment = new PdfFragment();
        myFragment.configure(content, fragment);
        return myFragment;
    }

    /**
     * True means the PDF is shown as a screen rather than handled through startPendingIntent.
     */
    @Override
    public Boolean createNavigableFragment() {
        return true;
    }

    @Override
    public void startPendingIntent(Activity activity) {
        // No intent to start
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the action that onOptionsItemSelected answers by opening mUrl with ACTION_VIEW.
        menu.add(Menu.NONE, R.id.action_link_open, Menu.NONE, getText(R.string.link_open))
                .setIcon(R.drawable.ic_menu_open_external)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pdf, container, false);
        this.mPdfView = rootView.findViewById(R.id.pdfview);
        this.mProgressBar = rootView.findViewById(R.id.progressBarPdf);
        this.mTextViewProgress = rootView.findViewById(R.id.textViewProgress);
        // Starts indeterminate with an empty label until the first progress callback gives a
        // total.
        this.mProgressBar.setProgress(0);
        this.mProgressBar.setIndeterminate(true);
        this.mTextViewProgress.setText("");
        getAppFragment().getApp().getTheme().configurePdf(rootView, this.mTextViewProgress, this.mPdfView.getRootView());
        // Needed for onCreateOptionsMenu to be called, so the open-link action appears.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels only an unfinished download. The callback then gets a CancellationException and
        // deletes the partial file without showing a dialog.
        if(this.mDownloadPdfTask != null && !this.mDownloadPdfTask.isDone()) {
            this.mDownloadPdfTask.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.action_link_open) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
            startActivity(i);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The download starts here rather than in onCreate because loadPDF and the progress
        // callback use views found in onCreateView.
        this.downloadPDF();
    }
}
