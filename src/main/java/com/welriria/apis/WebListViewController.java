/*
 * Shows a single-section list built from a property list passed as a string argument. onCreate
 * parses that string into a DataMap: its webList supplies the rows and its cellType picks the row
 * holder. A PreDrawListener is attached to the created view. computeHeightScale stretches rows to
 * fill a view taller than their content, storing a scale and a cell height that other classes read
 * through the static accessors. Tapping a row or its button lets the host handle the item first;
 * otherwise a WebViewController for the item's url and name is pushed.
 */
package com.welriria.apis;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.account.ApiUtils;
import app.account.AppContext;
import data.DataList;
import data.DataMap;

public class WebListViewController extends GroupedListController {
  public static final String LOG_TAG = "WebListView";

  private int cellHeight;
  private String cellType;
  private float heightScale;
  private DataMap listDictionary;
  private boolean templateIcons;
  private DataList webList;
  View mView;

  public static int getCellHeight(WebListViewController controller) {
    return controller.cellHeight;
  }

  public static float getHeightScale(WebListViewController controller) {
    return controller.heightScale;
  }

  public static boolean isTemplateIcons(WebListViewController controller) {
    return controller.templateIcons;
  }

  /**
   * These three are aliases for the accessors above.
   */
  public static int rowHeight(WebListViewController controller) { return getCellHeight(controller); }
  public static boolean tintImages(WebListViewController controller) { return isTemplateIcons(controller); }
  public static boolean usesThemeTint(WebListViewController controller) { return isTemplateIcons(controller); }

  // When the rows don't fill the view, stretch them to the visible height and stop overscrolling;
  // an empty list has no rows to stretch.
  public boolean computeHeightScale() {
    // For example, a visible height of 1000 px with 800 px of content and 4 rows gives heightScale
    // 1.25 and cellHeight 250. The cell height uses integer division, so 3 rows give 333. The
    // method returns false after resizing and true when nothing changes.
    int visHeight = this.recyclerView.getHeight() - this.recyclerView.getPaddingTop();
    int totalHeight = this.recyclerView.computeVerticalScrollRange();
    // The emptiness check keeps cellHeight from dividing by zero rows.
    if (visHeight > totalHeight && !this.webList.items.isEmpty()) {
      this.heightScale = (float) visHeight / totalHeight;
      this.cellHeight = visHeight / this.webList.items.size();
      // The whole adapter is rebound so that every row picks up the new values.
      this.rootAdapter.notifyDataSetChanged();
      this.recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
      return false;
    }
    return true;
  }

  public DataMap dictionaryForSectionRow(IndexPath path) {
    // Only the row index is used, since there is just one section.
    return (DataMap) this.webList.get(path.row);
  }

  @Override
  public BaseCellViewHolder holderForType(int type) {
    // Any cellType other than ImageCell or ButtonCell gets a SummaryRowHolder.
    if (this.cellType.equals("ImageCell")) {
      return new ImageCellBinder(this,4);
    }
    if (this.cellType.equals("ButtonCell")) {
      return new RowHolder(this);
    }
    return new SummaryRowHolder(this,5);
  }

  @Override 
  public int numberOfRowsInSection(int s) {
    return this.webList.items.size();
  }

  @Override 
  public int numberOfSections() {
    return 1;
  }

  @Override 
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The scale starts at 1, so rows keep their natural height until computeHeightScale finds room
    // to stretch them.
    this.heightScale = 1;
    this.listDictionary = (DataMap) ApiUtils.parsePropertyList(null, this.args.getString("propertyList"));
    this.cellType = this.listDictionary.getString("cellType");
    this.templateIcons = this.listDictionary.getBoolean("templateIcons");
    this.webList = (DataList) this.listDictionary.get("webList");
    // Image and button cells are drawn without separators.
    if (this.cellType.equals("ImageCell") || this.cellType.equals("ButtonCell")) {
      this.showSeparator = false;
    }
    configureFromDictionary(this.listDictionary);
  }

  @Override 
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.mView = super.onCreateView(inflater, container, savedInstanceState);
    this.mView.getViewTreeObserver().addOnPreDrawListener(new PreDrawListener(this, 1));
    return this.mView;
  }

  @Override 
  public void onStart() {
    super.onStart();
    AppContext.logEvent("Activity", this.args.getString("pageTitle"));
  }

  @Override 
  public void tappedAt(IndexPath path) {
    DataMap dictionary = dictionaryForSectionRow(path);
    // A false return from handleItem means the host left the item unhandled.
    if (!this.host.handleItem(dictionary)) {
      WebViewController wvc = WebViewController.newInstance(dictionary.getString("url"), dictionary.getString("name"));
      this.host.pushController(wvc);
    }
  }

  @Override 
  public void tappedButtonAt(IndexPath path, String label) {
    // The label is ignored; a button tap behaves exactly like a row tap.
    DataMap dictionary = dictionaryForSectionRow(path);
    if (!this.host.handleItem(dictionary)) {
      WebViewController wvc = WebViewController.newInstance(dictionary.getString("url"), dictionary.getString("name"));
      this.host.pushController(wvc);
    }
  }

  public static WebListViewController newInstance(DataMap dictionary) {
    WebListViewController vc = new WebListViewController();
    // Only the property-list text is stored here; it is parsed in onCreate.
    vc.args.putString("propertyList", dictionary.getString("propertyList"));
    return vc;
  }
}
