/*
 * Shows a web page in a WebView under a toolbar, taking the page path and title from the intent
 * extras "PATH" and "TITLE". When "COMPLIANCE_TYPE" is "terms", the path is treated as a host name
 * and a terms URL is built from it. The nested client keeps every navigation inside the WebView
 * and swaps the progress bar and page visibility while a page loads.
 */
package com.norraria.lib.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.norraria.lib.R;

public class ShowComplianceLinksActivity extends BaseFragmentActivity
{
	/**
	 * Static, so a path from an earlier launch stays in effect when a later intent has no PATH; it
	 * starts empty.
	 */
	private static String sUrlPath = "";

	private static class ShowTermsActivityClient extends WebViewClient
	{
		private ProgressBar progressBar;

		public ShowTermsActivityClient( ProgressBar progressBar )
		{
			this.progressBar = progressBar;
		}

		/**
		 * Loads each link in this same WebView and returns true, so the URL is not handed to
		 * another app.
		 */
		public boolean shouldOverrideUrlLoading( WebView view, String url )
		{
			view.loadUrl(url);
			return true;
		}

		@Override public void onPageStarted( WebView view, String url, Bitmap favicon )
		{
			super.onPageStarted(view, url, favicon);
			// Hides the page while loading and shows the spinner instead; onPageFinished reverses
			// both.
			progressBar.setVisibility(View.VISIBLE);
			view.setVisibility(View.INVISIBLE);
		}

		@Override public void onPageFinished( WebView view, String url )
		{
			super.onPageFinished(view, url);
			progressBar.setVisibility(View.GONE);
			view.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_compliance_links_activity);

		Toolbar toolbar = findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			if(extras.getString("PATH") != null)
			{
				sUrlPath = extras.getString("PATH");
				// The title changes only when PATH is present, as part of the same check.
				getSupportActionBar().setTitle(extras.getString("TITLE"));
			}
		}

		WebView webView = findViewById(R.id.wvComplianceLink);
		ProgressBar progressBar = findViewById(R.id.wvProgress);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new ShowTermsActivityClient(progressBar));
		if(extras!=null && "terms".equalsIgnoreCase(extras.getString("COMPLIANCE_TYPE")))
		{
			webView.loadUrl("https://www."+sUrlPath+"/terms");
		}
		else
		{
			webView.loadUrl(sUrlPath);
		}
	}
}
