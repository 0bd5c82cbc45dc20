package com.welriria.apis;

import android.os.Bundle;

import app.account.ApiUtils;
import data.DataList;
import data.DataMap;

/**
 * A gallery of pictures from the property list its "propertyList" argument names: its "images",
 * each an "imageUrl" or a bundled "image" and a "name". Each picture is a section of one row,
 * under its name.
 */
public class GalleryGridController extends GroupedListController {
	public DataList data;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DataMap gallery = (DataMap) ApiUtils.parsePropertyList(null, this.args.getString(kPlistKey));
		this.data = gallery.getList("images");
		this.showSeparator = false;
		configureFromDictionary(gallery);
	}

	@Override
	public int numberOfSections() { return this.data.size(); }

	@Override
	public int numberOfRowsInSection(int section) { return 1; }

	@Override
	public String titleForHeaderInSection(int section) { return ((DataMap) this.data.get(section)).getString("name"); }

	@Override
	public BaseCellViewHolder holderForType(int type) { return new ImageCellBinder(this, 1); }

	@Override
	public void tappedAt(IndexPath path) {}
}
