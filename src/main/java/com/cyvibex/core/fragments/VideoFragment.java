/*
 * Shows a YouTube or Vimeo video named by the content data's "service" and "video" keys. It plays
 * the video either in an embedded WebView or by handing it to the native app or a browser through
 * an ACTION_VIEW intent. newInstance reads both keys and decides mLoadInView, which
 * createNavigableFragment reports. onCreateView loads the service's page, and its button, like
 * startPendingIntent, opens the video outside the fragment. restoreArguments repeats the reads
 * when the fragment is re-created without newInstance.
 */
package com.cyvibex.core.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.cyvibex.core.R;

import org.json.JSONObject;

public class VideoFragment extends BaseContentFragment implements FragmentFactory.ContentFragment{
    private WebView mWebView;

    private String mService;
    private String mVideo;
    /**
     * newInstance sets this only for "youtube" and "vimeo", so any other service keeps false.
     */
    private Boolean mLoadInView = false;

    /**
     * Takes a package name, not a URI; the package counts as installed when the package manager
     * can return a launch intent for it.
     */
    private boolean isAppInstalled(String uri) {
        return getAppFragment().getActivity().getPackageManager().getLaunchIntentForPackage(uri) != null;
    }

    private boolean isVimeoInstalled(){
        return isAppInstalled("com.vimeo.android.videoapp");
    }

    private boolean isYoutubeInstalled(){
        return isAppInstalled("com.google.android.youtube");
    }

    public static VideoFragment newInstance(JSONObject data, AppFragment fragment) {
        VideoFragment videoFragment   = new VideoFragment();
        videoFragment.configure(data, fragment);

        videoFragment.mService  = videoFragment.getData().optString("service");
        videoFragment.mVideo    = videoFragment.getData().optString("video");

        // Play inside the view unless this is not the default content and the native app is installed
        switch (videoFragment.mService){
            case "youtube":
                // Example: for content that is not the default, with the YouTube app installed,
                // the inner test is true and mLoadInView becomes false; for the default content,
                // or without the app, it becomes true.
                videoFragment.mLoadInView = !(!videoFragment.getAppFragment().getApp().getDefaultContentId().equals(videoFragment.getContentId()) && videoFragment.isYoutubeInstalled());
                break;
            case "vimeo":
                videoFragment.mLoadInView = !(!videoFragment.getAppFragment().getApp().getDefaultContentId().equals(videoFragment.getContentId()) && videoFragment.isVimeoInstalled());
                break;
        }

        return videoFragment;
    }

    private void openVimeoApp(){
        // The player URL goes out as ACTION_VIEW, so the system chooses whichever app or browser
        // handles it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://player.vimeo.com/video/"+this.mVideo));

        getAppFragment().getActivity().startActivity(intent);
    }


    private void openYoutubeApp(){
        Intent intent;

        // The vnd.youtube scheme is only used when the app is installed; otherwise the watch page
        // URL goes to whatever handles web links.
        if(isYoutubeInstalled()){
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:"+mVideo));
        }else{
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v="+mVideo));
        }

        getAppFragment().getActivity().startActivity(intent);
    }

    @Override
    protected void restoreArguments() {
        super.restoreArguments();
        // Re-created by the system, the fragment reads again what newInstance read. Only a video
        // played in the view is ever shown, so it is played in the view again.
        if (mService == null) {
            mService = getData().optString("service");
            mVideo = getData().optString("video");
            mLoadInView = true;
        }
    }

    @Override
    public Boolean createNavigableFragment() {
        return this.mLoadInView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video, container, false);

        WebView webView = rootView.findViewById(R.id.webView);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        // Any service other than "youtube" or "vimeo" leaves the WebView without a page.
        switch (mService){
            case "youtube":
                webView.loadUrl("https://www.youtube.com/watch?v="+this.mVideo);
                break;
            case "vimeo":
                webView.loadUrl("https://vimeo.com/"+this.mVideo);
                break;
        }

        Button button = rootView.findViewById(R.id.button);
        // The button takes the same path as startPendingIntent and opens the current service's
        // video outside the fragment.
        button.setOnClickListener(view -> this.startPendingIntent(this.getAppFragment().getActivity()));

        return rootView;
    }

    @JavascriptInterface
    public void playVimeo(String video){
        // Marked for calls from page JavaScript; when no activity accepts the player URL,
        // mLoadInView turns true, so a later createNavigableFragment call keeps playback in the
        // view.
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://player.vimeo.com/video/"+video));
            getAppFragment().getActivity().startActivity(intent);
        }catch (ActivityNotFoundException e){
            mLoadInView = true;
        }
    }


    public void playYoutube(String video){
        // Same fallback as playVimeo, but through the vnd.youtube scheme, which fails with
        // ActivityNotFoundException when nothing handles it.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:"+video));
            getAppFragment().getActivity().startActivity(intent);
        }catch (ActivityNotFoundException e){
            mLoadInView = true;
        }
    }




    @Override
    public void startPendingIntent(Activity activity) {
        // Dispatches on the service read by newInstance or restoreArguments; any other value opens
        // nothing.
        switch (mService){
            case "youtube":
                openYoutubeApp();
                break;
            case "vimeo":
                openVimeoApp();
                break;
        }
    }
}
