/*
 * A fragment, shown either as a full-screen dialog or inline, that displays web content in a
 * WebView with back, forward and done buttons. Its argument bundle, filled by the newInstance
 * factories, decides what loads: inline HTML text or a url. onCreateView normalises the url by
 * scheme, and bundled PDFs are copied out and handed to an external viewer instead of being
 * loaded. On recreation, saved WebView state takes precedence over both. onCreate must run before
 * onCreateView, because it records the dialog mode and the host activity that the view setup
 * relies on.
 */
package com.welriria.apis;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.account.ApiUtils;
import app.account.AppContext;
import data.DataMap;
import ui.HostActivity;

import com.welriria.SNT.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;

public class WebViewController extends DialogFragment {
  public static final String LOG_TAG = "WebView";
  public static final String kHandoff = "handoff";
  public static final String kHideButtons = "hideButtons";
  public static final String kMessage = "message";
  public static final String kOpenInApp = "openInApp";
  public static final String kString = "string";
  public static final String kURL = "url";
  public static final String kZoom = "zoom";
  /**
   * The constructor registers this bundle with setArguments, so the factories' writes through
   * getArguments land in it. onCreateView reloads the field from getArguments.
   */
  public Bundle args = new Bundle();
  HostActivity host;
  ImageButton bButton;
  Button doneButton;
  ImageButton fButton;
  /**
   * Set in onCreate from getShowsDialog. It picks the layout and enables the dialog-only setup in
   * onStart.
   */
  private boolean isDialog;
  WebView wView;

  public WebViewController() {
    this.args.putBoolean("rotatable", true);
    setArguments(this.args);
  }

  private void animate(WebView view) {
    view.startAnimation(AnimationUtils.loadAnimation(this.host, android.R.anim.fade_in));
  }

  /**
   * Only the url is taken from the map; no pageTitle is stored.
   */
  public static WebViewController newInstance(DataMap dictionary) {
    WebViewController vc = new WebViewController();
    vc.getArguments().putString(kURL,dictionary.getString(kURL));
    return vc;
  }

  @Override
  public int getTheme() {
    return R.style.DialogUpDownTheme;
  }

  public void hideButtons() {
    // This must be called before the view is created, because onCreateView and onStart read the
    // flag from the arguments. In dialog mode the flag also makes the dialog non-cancelable.
    this.args.putBoolean(kHideButtons, true);
  }

  @Override 
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.isDialog = getShowsDialog();
    this.host = (HostActivity) getActivity();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    this.host.getClass();
    menu.clear();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(this.isDialog ? R.layout.fragview_web_dialog : R.layout.fragview_web, container, false);
    this.args = getArguments();
    setHasOptionsMenu(true);
    View bar = (RelativeLayout) view.findViewById(R.id.buttonBar);
    // The OR forces full opacity whatever alpha the colour resource has; for example, 0x80336699
    // becomes 0xFF336699.
    bar.setBackgroundColor(AppContext.resources.getColor(R.color.barThemeColor) | 0xFF000000);
    this.fButton = (ImageButton) view.findViewById(R.id.forwardButton);
    this.fButton.setOnClickListener(new WebButtonListener(this, 0));
    this.bButton = (ImageButton) view.findViewById(R.id.backButton);
    this.bButton.setOnClickListener(new WebButtonListener(this, 1));
    this.doneButton = (Button) view.findViewById(R.id.doneButton);
    this.doneButton.setOnClickListener(new WebButtonListener(this, 2));
    if (this.args.getBoolean(kHideButtons)) {
      bar.setVisibility(View.GONE);
    }
    this.wView = (WebView) view.findViewById(R.id.webview);
    WebSettings settings = this.wView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setLoadsImagesAutomatically(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    settings.setBuiltInZoomControls(true);
    settings.setDisplayZoomControls(false);
    settings.setLoadWithOverviewMode(true);
    settings.setDomStorageEnabled(true);
    this.wView.setWebChromeClient(new WebWindowChromeClient(this));
    this.wView.setWebViewClient(new WebPageClient(this,1));
    // Saved state wins, so rotation restores the page and its history instead of reloading from
    // the arguments.
    if (savedInstanceState != null) {
      this.wView.restoreState(savedInstanceState);
    } else if (this.args.getString(kString) != null) {
      // Inline HTML is prefixed with ApiUtils.htmlPrefix and loaded with a null base URL.
      this.wView.loadDataWithBaseURL(null, ApiUtils.htmlPrefix + this.args.getString(kString), "text/html", "utf-8", null);
    } else {
      String url = this.args.getString(kURL);
      if (url != null) {
        if (!url.contains("://")) {
          url = "http://" + url;
        } else if (url.startsWith("dynamic://")) {
          url = "https://www.google.com/maps/dir/?api=1&destination=" + AppContext.config.properties.getString("directionsBase") + "&travelmode=driving";
        } else if (url.startsWith("file://")) {
          if (!url.matches(".*\\.[a-z0-9]*$")) {
            url = url + ".html";
          } else if (url.endsWith(".pdf")) {
            // Bundled PDFs are copied from the assets to the cache and handed to an external viewer.
            Intent readPdf = new Intent(Intent.ACTION_VIEW);
            String path = url.substring(7);
            String filename = this.args.getString("pageTitle") + ".pdf";
            Uri shareUri = null;
            try {
              File file = new File(AppContext.context.getCacheDir(), filename);
              InputStream assetStream = AppContext.context.getAssets().open("pdfs/" + path);
              FileOutputStream outputStream = new FileOutputStream(file);
              byte[] buffer = new byte[4096];
              while (true) {
                int bytesRead = assetStream.read(buffer);
                // read returns -1 at the end of the stream; this test also stops on a read of 0
                // bytes.
                if (bytesRead <= 0) {
                  break;
                }
                outputStream.write(buffer, 0, bytesRead);
              }
              outputStream.close();
              assetStream.close();
              // The authority is the package name plus .fileprovider, and it must match a
              // FileProvider declared in the manifest.
              shareUri = FileProvider.getUriForFile(AppContext.context, AppContext.packageName + ".fileprovider", file);
            } catch (Exception e) {
              e.printStackTrace();
            }
            if (shareUri != null) {
              FragmentManager fm = this.host.getSupportFragmentManager();
              // This controller is popped before the viewer starts. Returning null afterwards
              // means no view is shown for it.
              fm.popBackStack();
              readPdf.setDataAndType(shareUri, "application/pdf");
              readPdf.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              try {
                startActivity(readPdf);
                return null;
              } catch (Exception e) {
              }
            }
            // This is reached when the copy failed or no app could open the PDF.
            AppContext.showMessage(0, "Unable to display PDF document");
            return null;
          }
        }
        // When offline, only a bundled file is loaded.
        if (AppContext.isOnline() || url.startsWith("file://")) {
          this.wView.getSettings().setUseWideViewPort(true);
          // Remote .pdf and .docx urls are wrapped in an embedded online document viewer, with the
          // original url percent-encoded. If encoding throws, the unwrapped url is loaded.
          if (url.endsWith(".pdf") || url.endsWith(".docx")) {
            try {
              url = "http://docs.google.com/viewer?embedded=true&url=" + URLEncoder.encode(url, "UTF-8");
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          this.wView.loadUrl(url);
        }
      }
    }
    return view;
  }

  @Override 
  public void onDestroyView() {
    this.wView.loadUrl("");
    super.onDestroyView();
  }

  @Override 
  public void onPause() {
    this.wView.onPause();
    AppContext.setActivePage(null);
    super.onPause();
  }

  @Override 
  public void onResume() {
    super.onResume();
    this.wView.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Failures in saveState are only logged, so the fragment's own state is still saved.
    try {
      this.wView.saveState(outState);
    } catch (Exception e) {
      e.printStackTrace();
    }
    super.onSaveInstanceState(outState);
  }

  @Override 
  public void onStart() {
    super.onStart();
    if (this.isDialog) {
      // With hideButtons set, Back and touches outside the dialog can't close it.
      if (this.args.getBoolean(kHideButtons)) {
        setCancelable(false);
      }
      // In dialog mode the WebView's top margin is removed, the window fills the screen with the
      // app's dialog background, and the done button is shown.
      ViewGroup.MarginLayoutParams frameLayoutMarginParams = (ViewGroup.MarginLayoutParams) this.wView.getLayoutParams();
      frameLayoutMarginParams.topMargin = 0;
      this.wView.setLayoutParams(frameLayoutMarginParams);
      getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      getDialog().getWindow().setBackgroundDrawable(AppContext.dialogBackground);
      this.doneButton.setVisibility(View.VISIBLE);
    }
  }

  public static WebViewController newInstance(String url, String title) {
    WebViewController vc = new WebViewController();
    vc.getArguments().putString(kURL, url);
    vc.getArguments().putString("pageTitle", title);
    return vc;
  }

  /**
   * The HTML is stored under kString, which onCreateView prefers over any url.
   */
  public static WebViewController newInstanceWithString(String html, String title) {
    WebViewController vc = new WebViewController();
    Bundle args = vc.getArguments();
    args.putString("string", html);
    args.putString("pageTitle", title);
    return vc;
  }
}
