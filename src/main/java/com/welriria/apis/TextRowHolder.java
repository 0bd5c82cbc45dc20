/*
 * Row holder with two layouts: style 1 makes a web text row whose WebView reports to a
 * RowWebViewClient, and any other style makes a subtitle row with a label, an image and detail
 * text watched by an InputWatcher. extraView and detailView hold different types depending on the
 * style.
 */
package com.welriria.apis;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import app.account.ApiUtils;
import app.account.AppContext;

import com.welriria.SNT.R;

public abstract class TextRowHolder extends BaseCellViewHolder {

	public final Object extraView;
	public Object detailView;
	public final View contentView;

	public TextRowHolder(GroupedListController adapter, int style) {
		super(adapter, adapter.vInflater.inflate(style == 1
			? R.layout.listrow_default_webtext : R.layout.listrow_default_subtitle,
			adapter.recyclerView, false));

		if (style == 1) {
			extraView = adapter;
			WebView webView = itemView.findViewById(R.id.webText);
			contentView = webView;

			webView.setWebViewClient(new RowWebViewClient(this, 0));
			webView.setBackgroundColor(
				AppContext.resources.getColor(R.color.listItemNormal));
			setItemEnabled(false);
		}
		else {
			contentView = (TextView) itemView.findViewById(R.id.textLabel);
			TextView textView = itemView.findViewById(R.id.textDetail);

			detailView = textView;
			textView.addTextChangedListener(
				new InputWatcher(this, 2));

			extraView = (ImageView) itemView.findViewById(R.id.cellImage);
		}
	}

	/**
	 * Casts contentView to WebView, so only style 1 holders may call this; html, with null read as
	 * empty, goes after ApiUtils.htmlHeader and is loaded against the resort's urlBase, and the
	 * callback replaces detailView.
	 */
	public void setHtml(String html, PostResultCallback returnCallback) {

		if (html == null) {
			html = "";
		}

		detailView = returnCallback;

		((WebView) contentView).loadDataWithBaseURL(AppContext.resort.serverConfig.getString("urlBase"),
			ApiUtils.htmlHeader + html, "text/html", "utf-8", null);
	}
}
