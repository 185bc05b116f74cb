/*
 * Shows a map element from the parsed document as a Google Maps view, with one pin for each anchor
 * that carries a wf_geo_location. preConstructUI reads the center and zoom and builds the pin
 * overlay from those anchors. constructUI returns an empty RelativeLayout and passes this element
 * to the update handler's updateUI, while onUpdateUI attaches the map and zoom controls to that
 * layout. One MapView is shared by every instance through getMapView, which detaches and clears it
 * before each reuse. Center and zoom survive reuse through saveMapStates and restoreMapStates, or
 * as a "latE6,lngE6,zoom" string in getValue and setValue.
 */
package wf.rosetta.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ZoomControls;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.ArrayList;

import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.constants.Variable;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.ui.OnNavigateListener;
import wf.rosetta_nomap.ui.OnUpdateUIListener;
import wf.rosetta_nomap.ui.Screen;
import wf.rosetta_nomap.ui.UIElement;
import wf.rosetta_nomap.ui.UILinkElement;
import wf.rosetta_nomap.ui.UpdateUIHandler;

public class UIMapElement extends UIElement implements OnUpdateUIListener {
  
  public MapView mMapView;
  public int mZoomState;
  public GeoPoint mCenterState;
  public GeoPoint mInitialCenter;
  public int mInitialZoom;
  private Context mContext;
  private OnNavigateListener mNavigator;
  private UpdateUIHandler mUpdateUIHandler; 
  private RelativeLayout mContainer;
  public SitesOverlay mFlagPointsOverlay;
  private ArrayList<UILinkElement> mLinks;
  public ZoomControls mZoomControl;
  /**
   * The one shared MapView, created with the context of the first caller and reused after that.
   */
  public static MapView cMapViewSingleton = null;
  
  /**
   * On reuse it clears the overlays and removes the view from its old parent, because a View can
   * have only one parent and the next container will add it again.
   */
  static synchronized public MapView getMapView(Context context) {
    if (cMapViewSingleton != null) {
      cMapViewSingleton.getOverlays().clear();
      
      ViewGroup parent = (ViewGroup)cMapViewSingleton.getParent();
      if (parent != null) {
        parent.removeView(cMapViewSingleton);
      }
      return cMapViewSingleton;
    } else {
      cMapViewSingleton = new MapView(context, UI.GMapApiKey);
      return cMapViewSingleton;
    }
  }
  
  /**
   * Keeps its items in mItems, which createItem reads by index, and draws a rounded label holding
   * the item's title above each item whose title is not blank.
   */
  public class SitesOverlay extends ItemizedOverlay<OverlayItem> {
        
    public ArrayList<OverlayItem> mItems;
    private Drawable mMarker;
    private UIMapElement mMapElement;
    private Paint mInnerPaint;
    private Paint mBorderPaint;
    private TextPaint mTextPaint;
    private static final int INFO_WINDOW_HEIGHT = 25;
    private static final int TEXT_OFFSET_X = 10;
    private static final int TEXT_OFFSET_Y = 19;
    
    public SitesOverlay(UIMapElement mapEl, Drawable marker, int numItems) {
        super(marker);
        mItems = new ArrayList<OverlayItem>(numItems);
        mMarker = marker;
        mMapElement = mapEl;
        // Anchors the pin by its bottom center, so the tip of the pin sits on the geo point.
        boundCenterBottom(mMarker);
        mInnerPaint = new Paint();
        mInnerPaint.setARGB(225, 75, 75, 75);
        mInnerPaint.setAntiAlias(true);
        mBorderPaint = new Paint();
        mBorderPaint.setARGB(255, 255, 255, 255);
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(2);
        mTextPaint = new TextPaint();
        mTextPaint.setARGB(255, 255, 255, 255);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(UI.TextSizeNormal);
    }
    
    /**
     * populate must follow every add, because ItemizedOverlay rereads size() and createItem only
     * then. The marker only gets its bounds set here, since the item already holds it.
     */
    public void addItem(OverlayItem item, Drawable marker) {
        if (marker != null) {
          boundCenterBottom(marker);
        }
        mItems.add(item);
        populate();
    }
    
    @Override
    protected OverlayItem createItem(int index) {
      return mItems.get(index);
    }
    
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
      super.draw(canvas, mapView, shadow);
      int index;
      Projection projection = mapView.getProjection();
      // Goes from the last index down to 0. These indexes match mItems, which keeps the same order
      // as mLinks.
      for (index = size() - 1; index >= 0; index --) {
        OverlayItem item = mItems.get(index);
        // A title that is empty or only whitespace gets no label.
        String title = item.getTitle().trim();
        if (!title.equals("")) {
          Point point = projection.toPixels(item.getPoint(), null);
          Drawable marker = item.getMarker(4);
          // If the item has no marker of its own, the label is placed as if the pin were 38 px
          // tall, scaled by Screen.cRatio.
          int markerHeight = (int)(38 * Screen.cRatio);
          if (marker != null) {
            markerHeight = (int)(marker.getIntrinsicHeight() * Screen.cRatio);
          }
          // The width is the text width plus TEXT_OFFSET_X on each side, because shifting left by
          // 1 doubles it. Text 80 px wide gives a box 100 px wide.
          int infoWindowWidth = getTextWidth(title) + (TEXT_OFFSET_X << 1);
          RectF infoWindowRect = new RectF(0,0,infoWindowWidth,(int)(INFO_WINDOW_HEIGHT * Screen.cRatio));
  
          // The box is centered on the point, and its bottom sits at the top of the marker. With
          // cRatio 1, point.y 300 and a marker 38 px tall, the top is 300-25-38=237 and the bottom
          // is 262.
          int infoWindowOffsetX = point.x-infoWindowWidth/2;
          int infoWindowOffsetY = point.y-(int)(INFO_WINDOW_HEIGHT * Screen.cRatio) - markerHeight;
          infoWindowRect.offset(infoWindowOffsetX,infoWindowOffsetY);
  
          // The fill is drawn first and the white stroke after it, so the border stays on top.
          canvas.drawRoundRect(infoWindowRect, 5, 5, mInnerPaint);
          
          canvas.drawRoundRect(infoWindowRect, 5, 5, mBorderPaint);
  
          int textOffsetX = infoWindowOffsetX + TEXT_OFFSET_X;
          int textOffsetY = infoWindowOffsetY + (int)(TEXT_OFFSET_Y * Screen.cRatio);
          canvas.drawText(title, textOffsetX, textOffsetY, mTextPaint);
        }
      }
    }
    
    /**
     * Adds up the width of each character. The compound assignment cuts the running total back to
     * an int after every character.
     */
    private int getTextWidth(String text) {
      float[] widths = new float[text.length()];
      int length = text.length();
      mTextPaint.getTextWidths(text, widths);
      int textWidth = 0;
      int index;
      for (index = 0; index < length; index ++) {
        textWidth += widths[index];
      }
      return textWidth;
    }
    
    @Override
    protected boolean onTap(int index) {
        mMapElement.navigate(index);
        return true;
    }
    
    public int size() {
        return mItems.size();
    }
}
  
  /**
   * Turns "lat,lng" in degrees into microdegrees. "1.5,-2.25" gives 1500000 and -2250000. Input
   * with no comma, or a part that is not a number, throws.
   */
  public static GeoPoint parseLatLng(String latLng) {
    String[] parts = latLng.split(",");
    int lat = (int)(Double.parseDouble(parts[0]) * 1000000);
    int lng = (int)(Double.parseDouble(parts[1]) * 1000000);
    return new GeoPoint(lat, lng);
  }
  
  public UIMapElement(Element element, UIElement parentUIElement, int counter, OnNavigateListener nav, UpdateUIHandler updateUIHandler) {
    super(element, parentUIElement);
    mNavigator = nav;
    mUpdateUIHandler = updateUIHandler;
    // Registers this element on its document as the document's map element.
    element.mDocument.mMapElement = this;
  }
  
  /**
   * Must run before onUpdateUI, which reads mInitialCenter, mInitialZoom and the overlay set here.
   * The zoom is 17 when wf_map_zoom is absent.
   */
  public void preConstructUI(Context context, int width) {
    super.preConstructUI(context, width);
    mContext = context;
    String center = mElement.getAttribute("wf_map_center");
    center = Variable.replace(center);
    mInitialCenter = parseLatLng(center);
    mCenterState = mInitialCenter;
    if (mElement.hasAttribute("wf_map_zoom")) {
      mInitialZoom = Integer.parseInt(mElement.getAttribute("wf_map_zoom"));
    } else {
      mInitialZoom = 17;
    }
    mZoomState = mInitialZoom;
        
    // Anchors with no wf_geo_location get a UILinkElement but are left out of mLinks and of the
    // overlay. This keeps the two lists index-aligned. With no anchors at all, mLinks and the
    // overlay stay null.
    ArrayList<Node> atags = mElement.getElementsByTagName("a");
    int length = atags.size();
    if (length > 0) {
      mLinks = new ArrayList<UILinkElement>(length);
      Drawable marker = context.getResources().getDrawable(UI.PinResId);
      // Gives the default pin its own size as bounds, and the hide_flag markers copy that size
      // below.
      marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
      mFlagPointsOverlay = new SitesOverlay(this, marker, length);
      int index;
      for (index = 0; index < length; index ++) {
        Node atag = atags.get(index);
        UILinkElement link = new UILinkElement((Element)atag, this, mNavigator, mUpdateUIHandler);
        if (atag.hasAttribute("wf_geo_location")) {
          GeoPoint g = parseLatLng(Variable.replace(atag.getAttribute("wf_geo_location")));
          OverlayItem item = new OverlayItem(g, link.getLinkText(), "");
          Bitmap icon = link.getIcon();
          Drawable itemMarker = null;
          // hide_flag swaps the pin for the link icon, or for a transparent image when there is no
          // icon. Either is sized to the default pin. Otherwise itemMarker stays null and the
          // overlay's default pin is used.
          if (link.hasStyle("hide_flag")) {
            if (icon == null) {
              itemMarker = context.getResources().getDrawable(UI.TransparentResId);
              itemMarker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
            } else {
              itemMarker = new BitmapDrawable(icon);
              itemMarker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
            }
            item.setMarker(itemMarker);
          }
          mFlagPointsOverlay.addItem(item, itemMarker);
          mLinks.add(link);
        }
      }
    }
  }
  
  /**
   * Returns an empty container that fills its parent. The map is added to it later in onUpdateUI.
   */
  public ViewGroup constructUI(Context context, int width) {
    RelativeLayout container = new RelativeLayout(context);
    container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
    mContainer = container;
    mView = container;
    if (mUpdateUIHandler != null) {
      mUpdateUIHandler.updateUI(this);
    }
    return container;
  }
  
  /**
   * The null check means the map and zoom controls are built and added only once for each element.
   */
  public synchronized void onUpdateUI() {
    if (mMapView == null) {
      mMapView = getMapView(mContext);
      mZoomControl = new ZoomControls(mContext);
      mZoomControl.setOnZoomInClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          mMapView.getController().zoomIn();
        }
      });
      mZoomControl.setOnZoomOutClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          mMapView.getController().zoomOut();
        }
      });
      mMapView.getController().setCenter(mInitialCenter);
      mMapView.getController().setZoom(mInitialZoom);
      mMapView.setEnabled(true);
      mMapView.setClickable(true);
      // The id lets the zoom control layout below be aligned to the bottom of the map.
      mMapView.setId(982758);
      
      if (mFlagPointsOverlay != null) {
        mMapView.getOverlays().add(mFlagPointsOverlay);
      }
      // mContainer must already exist, so constructUI has to have run first.
      mContainer.addView(mMapView, RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
      // The zoom controls go in a LinearLayout that is centered horizontally and aligned to the
      // map's bottom edge.
      LinearLayout ll = new LinearLayout(mContext);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.ALIGN_BOTTOM, 982758);
      params.addRule(RelativeLayout.CENTER_HORIZONTAL);
      ll.setLayoutParams(params);
      ll.addView(mZoomControl);
      mContainer.addView(ll);
    }
  }
  
  /**
   * Reads the live center and zoom, so mMapView must already be attached.
   */
  public void saveMapStates() {
    mCenterState = mMapView.getMapCenter();
    mZoomState = mMapView.getZoomLevel();
  }

  /**
   * Gets the singleton again, which detaches it and clears its overlays, then applies the saved
   * state and adds the pins back. Index 0 puts the map below the zoom controls in drawing order.
   */
  public void restoreMapStates() {
    MapView mapView = getMapView(mContext);
    
    mapView.getController().setCenter(mCenterState);
    mapView.getController().setZoom(mZoomState);

    if (mFlagPointsOverlay != null) {
      mapView.getOverlays().add(mFlagPointsOverlay);
    }
    mContainer.addView(mapView, 0);
    
  }
  
  /**
   * For example, center (1500000, -2250000) at zoom 17 gives "1500000,-2250000,17".
   */
  public String getValue() {
    return Integer.toString(mCenterState.getLatitudeE6()) + "," + Integer.toString(mCenterState.getLongitudeE6()) + "," + Integer.toString(mZoomState);
  }
  
  /**
   * The inverse of getValue. It then reattaches the map, so mContainer and mContext must already
   * be set.
   */
  public void setValue(Object v) {
    String value = (String)v;
    String[] values = value.split(",");
    mCenterState = new GeoPoint(Integer.parseInt(values[0]), Integer.parseInt(values[1]));
    mZoomState = Integer.parseInt(values[2]);
    restoreMapStates();
  }
  
  public ArrayList<Node> getChildNodes() {
    return null;
  }
  
  /**
   * Fires the link's click only when its anchor has an href. Otherwise a tap does nothing.
   */
  public void navigate(int index) {
    UILinkElement link = mLinks.get(index);
    if (link.mElement.hasAttribute("href")) {
      link.onClick(null);
    }
  }
}
