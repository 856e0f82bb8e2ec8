/*
 * Shows a configured URL in a WebView, with back and forward buttons, a progress bar and an
 * optional menu item that opens the URL in another app. newInstance, or restoreArguments after the
 * system re-creates the fragment, reads the options from the fragment's data. onCreateView then
 * sets up the WebView's settings, JavaScript bridge, chrome client and page client, and loads
 * mUrl. Tapped links go through LinkToContent, and intent: URLs go to an activity that can handle
 * them. Downloads are fetched on a background thread into the app's files directory and then
 * offered to a viewer; if no app can view them, the user picks where to save them and
 * onActivityResult copies the file there.
 */
package com.cyvibex.core.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.cyvibex.core.R;
import com.cyvibex.core.interfaces.MainActivityInterface;
import com.cyvibex.core.model.App;
import com.cyvibex.core.model.WebViewFileChooser;
import com.cyvibex.core.tools.LinkToContent;
import com.cyvibex.core.tools.WebViewJSBridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class LinkFragment extends BaseContentFragment implements FragmentFactory.ContentFragment {

    /**
     * Loaded when the view is created and reused by the open-external menu item and by
     * startPendingIntent; a null value also tells restoreArguments that the options still have to
     * be read.
     */
    private String mUrl;

    private WebView mWebView;

    /**
     * Row that holds the back and forward buttons; it is hidden when hideControls is set and there
     * is no back history.
     */
    LinearLayout mLayoutButtons;
    Button mButtonBack;
    Button mButtonForward;

    ProgressBar mProgressBar;
    /**
     * Last handler passed to onReceivedSslError, which cancels it at once.
     */
    SslErrorHandler mErrorHandler;

    /**
     * Options read from the data with optBoolean, so a missing key means false: hideControls hides
     * the button row while there is no back history, hideOpenExternal drops the menu item,
     * external makes createNavigableFragment return false, and emulateSingleView turns off long
     * press, zoom, the progress bar and the button updates.
     */
    private boolean mHideControls;
    private boolean mHideOpenExternal;
    private boolean mExternal;
    boolean mEmulateSingleView;

    /**
     * Taken from the AppFragment at creation; background threads post their Toasts through it, and
     * the upload chooser is started from it.
     */
    private Activity mActivity;
    private App mApp;

    // Archivo descargado pendiente de guardar con el selector de documentos
    private File mPendingDownload;

    // Variables para el callback de la solicitud de permiso de GPS
    private ActivityResultLauncher<String> mLocationPermissionLauncher;
    /**
     * Held between a geolocation prompt and the permission result; the callback is cleared after
     * one use, so only the first result answers it.
     */
    private String mGeoOrigin;
    private GeolocationPermissions.Callback mGeoCallback;

    public LinkFragment() {
        super();
    }

    /**
     * configure must run first, because getData() is read straight after it; a missing url key
     * gives an empty string through optString.
     */
    public static LinkFragment newInstance(JSONObject js, AppFragment appFragment){
        LinkFragment fragment = new LinkFragment();

        fragment.configure(js, appFragment);

        fragment.mActivity = appFragment.getActivity();
        fragment.mHideControls = fragment.getData().optBoolean("hideControls");
        fragment.mExternal = fragment.getData().optBoolean("external");
        fragment.mHideOpenExternal = fragment.getData().optBoolean("hideOpenExternal");
        fragment.mEmulateSingleView = fragment.getData().optBoolean("emulateSingleView");
        fragment.mUrl = fragment.getData().optString("url");
        fragment.mApp = appFragment.getApp();
        return fragment;
    }

    @Override
    protected void restoreArguments() {
        super.restoreArguments();
        // Re-created by the system, the fragment reads again what newInstance read.
        if (mUrl == null) {
            mActivity = getAppFragment().getActivity();
            mHideControls = getData().optBoolean("hideControls");
            mExternal = getData().optBoolean("external");
            mHideOpenExternal = getData().optBoolean("hideOpenExternal");
            mEmulateSingleView = getData().optBoolean("emulateSingleView");
            mUrl = getData().optString("url");
            mApp = getAppFragment().getApp();
        }
    }

    @Override
    public Boolean createNavigableFragment() {
        // Returns false for links marked external; for those, startPendingIntent below hands mUrl
        // to whatever activity handles ACTION_VIEW.
        return !mExternal;
    }

    @Override
    public void startPendingIntent(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
        getAppFragment().startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_link, container, false);

        mWebView = view.findViewById(R.id.webView);
        mLayoutButtons = view.findViewById(R.id.layoutControls);
        mButtonBack = view.findViewById(R.id.buttonBack);
        mButtonForward = view.findViewById(R.id.buttonForward);
        mProgressBar = view.findViewById(R.id.progressBar);
        
        // Registrar el launcher para los permisos de ubicación
        mLocationPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                // Answers the WebView callback stored by onGeolocationPermissionsShowPrompt;
                // retain is false, so the page is asked again on its next request.
                if (mGeoCallback != null) {
                    mGeoCallback.invoke(mGeoOrigin, isGranted, false);
                    mGeoCallback = null;
                }
            }
        );

        getAppFragment().getApp().getTheme().configureLinkButtons(mLayoutButtons, mApp);


        mButtonBack.setOnClickListener(v -> {
            if (mWebView != null && mWebView.canGoBack()) {
                mWebView.goBack();
                // hideControls checks the history again, because going back can return to the
                // first page.
                hideControls();
            }
        });
        mButtonForward.setOnClickListener(v -> {
            if (mWebView != null && mWebView.canGoForward()) {
                mWebView.goForward();
            }
        });

        // Hides the row from the start; onPageStarted shows it again on each load.
        if(mHideControls){
            mLayoutButtons.setVisibility(View.GONE);
        }

        WebSettings webSettings = mWebView.getSettings();
        // JavaScript has to be on for pages to call the cyvibex bridge added below.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setGeolocationEnabled(true);

        if(mEmulateSingleView){
            // Consuming every long click stops the WebView from starting text selection or showing
            // its context menu.
            mWebView.setOnLongClickListener(v -> true);
            mWebView.setLongClickable(false);
            mWebView.setHapticFeedbackEnabled(false);
            webSettings.setDisplayZoomControls(false);
            webSettings.setBuiltInZoomControls(false);
        }
        else{   // Habilitar zoom.
            webSettings.setBuiltInZoomControls(true);
        }

        // Pages reach WebViewJSBridge through the global object named cyvibex.
        mWebView.addJavascriptInterface(new WebViewJSBridge(mWebView, this, getAppFragment()), "cyvibex");
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Verificar permisos de ubicación usando AndroidX
                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    // No tenemos permiso, solicitar
                    mGeoOrigin = origin;
                    mGeoCallback = callback;
                    // Only one prompt is held at a time; a second prompt that arrives before the
                    // result replaces the stored origin and callback.
                    mLocationPermissionLauncher.launch(
                            Manifest.permission.ACCESS_FINE_LOCATION);
                } else {
                    // Ya tenemos permiso
                    callback.invoke(origin, true, false);
                }
            }

            public void onProgressChanged(android.webkit.WebView view, int progress) {
                super.onProgressChanged(view, progress);

                // In single-view mode the bar is never updated.
                if(!mEmulateSingleView){
                    mProgressBar.setProgress(progress);
                }
            }

            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The fragment may already be detached when a title arrives; the host activity
                // must implement MainActivityInterface for this cast to work.
                if (getActivity() != null) {
                    ((MainActivityInterface) getActivity()).getToolbar().setSubtitle(title);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // The callback is kept in the shared WebViewFileChooser instance and the picker is
                // started from the activity with request code 1, so completing it is left to the
                // activity's result for that code; returning true tells the WebView the chooser is
                // being handled.
                WebViewFileChooser.getInstance().mUploadMessage = filePathCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");

                mActivity.startActivityForResult(Intent.createChooser(i,""), 1);
                return true;
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler errorHandler, SslError error){
                mErrorHandler = errorHandler;
                // A certificate that fails validation is never accepted: the load is cancelled and
                // the user is told why.
                mErrorHandler.cancel();
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_ssl_error_title)
                        .setMessage(R.string.ssl_error_title)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss()).show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                try {
                    // The intent: URL is parsed into an Intent whose component and selector are
                    // cleared and to which BROWSABLE is added, so only an activity that accepts
                    // browsable links can match it, and never an explicit target named in the URL.
                    if(uri.getScheme().equals("intent")){
                        final Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        if (getActivity().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                            getAppFragment().startActivity(intent);
                            return true;
                        } else {
                            // When no activity resolves, the URL's browser_fallback_url extra goes
                            // to LinkToContent instead.
                            return LinkToContent.openContentFromUrl(intent.getStringExtra("browser_fallback_url"), getAppFragment());
                        }
                    }
                    else{
                        // Every other URL goes to LinkToContent; its result tells the WebView
                        // whether to load the URL itself (false) or leave it (true).
                        return LinkToContent.openContentFromUrl(url, getAppFragment());
                    }
                } catch (Exception e) {
                    // Any parse or launch failure shows its message in a dialog that cannot be
                    // cancelled; pressing OK leaves this screen through onBackPressed.
                    new AlertDialog.Builder(getActivity())
                            .setMessage(e.getLocalizedMessage())
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                dialog.dismiss();
                                if (getActivity() != null) {
                                    getActivity().onBackPressed();
                                }
                            })
                    .setCancelable(false)
                    .show();
                }

                // After an error the load counts as handled, so the WebView does not navigate.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if(!mEmulateSingleView){
                    mProgressBar.setVisibility(View.INVISIBLE);
                    // The buttons follow the new history, and a disabled button is drawn at 0.5
                    // alpha; for example, on the first page Back is disabled and dimmed.
                    mButtonBack.setEnabled(view.canGoBack());
                    mButtonForward.setEnabled(view.canGoForward());
                    mButtonBack.setAlpha((float) (mButtonBack.isEnabled() ? 1 : 0.5));
                    mButtonForward.setAlpha((float) (mButtonForward.isEnabled() ? 1 : 0.5));
                    // Hides the row again if the page that finished has no back history.
                    hideControls();
                }
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if(!mEmulateSingleView){
                    // Every load shows the row, even with hideControls set, until onPageFinished
                    // decides again.
                    mLayoutButtons.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }
        });

        mWebView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            downloadFile(url, contentDisposition, mimetype);
        });

        // Starts with the configured URL; a missing url key loads an empty string.
        mWebView.loadUrl(mUrl);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The WebView is paused and resumed with the fragment, so its page processing stops while
        // the fragment is not in front.
        mWebView.onResume();
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    /**
     * Only ever hides the row, and only when hideControls is set and there is no back history;
     * showing it again is left to onPageStarted.
     */
    final void hideControls(){
        if(!mWebView.canGoBack() && mHideControls){
            mLayoutButtons.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(!mHideOpenExternal){
            MenuItem item = menu.add(Menu.NONE, R.id.action_link_open, Menu.NONE, getText(R.string.link_open));
            item.setIcon(R.drawable.ic_menu_open_external);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.action_link_open){
            // Opens the configured URL, not the page currently shown.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl)));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only the save picker that downloadFile starts with code 9999; the copy runs on a
        // new thread because it does file I/O.
        if (requestCode == 9999 && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                new Thread(() -> {
                    try {
                        String fileName = android.webkit.URLUtil.guessFileName(mUrl, null, null);
                        // mPendingDownload is the usual source; it is not kept when the fragment
                        // is re-created, and then a file named from mUrl in the app's files
                        // directory is tried instead.
                        File file = mPendingDownload != null ? mPendingDownload : new File(mActivity.getFilesDir(), fileName);

                        try (InputStream in = new FileInputStream(file);
                             OutputStream out = mActivity.getContentResolver().openOutputStream(uri)) {

                            byte[] buffer = new byte[8192];
                            int length;
                            while ((length = in.read(buffer)) != -1) {
                                out.write(buffer, 0, length);
                            }
                        }

                        // The private copy is deleted only after a successful copy; if anything
                        // throws, it stays on disk.
                        file.delete();
                        mActivity.runOnUiThread(() ->
                                Toast.makeText(mActivity, "Archivo guardado", Toast.LENGTH_SHORT).show()
                        );

                    } catch (Exception e) {
                        mActivity.runOnUiThread(() ->
                                Toast.makeText(mActivity, "Error al guardar: " + e.getMessage(), Toast.LENGTH_LONG).show()
                        );
                    }
                }).start();
            }
        }
    }

    /**
     * Runs on a new thread because network I/O may not run on the main thread.
     * URLUtil.guessFileName builds the name from the URL, the Content-Disposition header and the
     * MIME type, and an existing file with that name is overwritten.
     */
    private void downloadFile(String url, String contentDisposition, String mimeType) {
        new Thread(() -> {
            try {
                URL fileUrl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) fileUrl.openConnection();
                connection.connect();

                // HttpURLConnection throws here for error response codes, so the catch below also
                // covers failed downloads.
                try (InputStream input = connection.getInputStream()) {
                    String fileName = android.webkit.URLUtil.guessFileName(url, contentDisposition, mimeType);
                    File file = new File(mActivity.getFilesDir(), fileName);

                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int length;
                        while ((length = input.read(buffer)) != -1) {
                            fos.write(buffer, 0, length);
                        }
                    }

                    // Back on the UI thread, the file is exposed under the authority of the
                    // package name plus ".FileProvider", and read permission is granted to
                    // whichever app receives it.
                    mActivity.runOnUiThread(() -> {
                        Toast.makeText(mActivity, "Descarga completada", Toast.LENGTH_SHORT).show();

                        // Crear Uri para el archivo
                        Uri fileUri = FileProvider.getUriForFile(
                                mActivity,
                                mActivity.getPackageName() + ".FileProvider",
                                file
                        );

                        // Intent para abrir el archivo
                        Intent openIntent = new Intent(Intent.ACTION_VIEW);
                        openIntent.setDataAndType(fileUri, mimeType);
                        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // Verificar si hay alguna app que pueda abrir el archivo
                        if (mActivity.getPackageManager().queryIntentActivities(openIntent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
                            // Si no hay app, ofrecer guardar el archivo
                            Intent saveIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                            saveIntent.setType(mimeType);
                            saveIntent.putExtra(Intent.EXTRA_TITLE, file.getName());
                            saveIntent.addCategory(Intent.CATEGORY_OPENABLE);

                            mPendingDownload = file;
                            startActivityForResult(
                                    saveIntent,
                                    9999
                            );
                        } else {
                            // Otherwise the user chooses a viewer, and the downloaded file stays
                            // in the app's files directory.
                            mActivity.startActivity(Intent.createChooser(openIntent, "Abrir con"));
                        }
                    });
                }

            } catch (final Exception e) {
                // Any failure during the download only shows a Toast.
                mActivity.runOnUiThread(() ->
                        Toast.makeText(mActivity, "Error al descargar: " + e.getMessage(), Toast.LENGTH_LONG).show()
                );
            }
        }).start();
    }
}
