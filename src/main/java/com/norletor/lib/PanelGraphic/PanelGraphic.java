/*
 * Picks and inflates board-specific port graphics, one for Ethernet and one for a USB port, whose
 * layouts live in a separate resource package. The constructor builds a context for that package.
 * Callers first ask for a layout id. The id is chosen by the device model in SMARTBuild and, for
 * AM40 and AM50, also by panel type and board model, then resolved by name inside that package.
 * The id is then passed to an inflate method, which writes the given string into the tagged text
 * view using the handwriting typeface when one is available.
 */
package com.norletor.lib.PanelGraphic;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.SMARTBuild;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norletor.commonframework.FontUtils;

/**
 * Utility class for panel graphic data.
 */
public class PanelGraphic {
    private static final String TAG = "PanelGraphic";

    /**
     * Used twice: to create the package context and as the package in which layout names are
     * resolved, so resource ids always come from this package.
     */
    private static final String PANEL_GRAPHIC_PACKAGE_NAME = "com.norletor.app.PanelGraphic";
    private static final String LAYOUT_RESOURCES_TYPE = "layout";

    // Panel type
    private static final String PANEL_TYPE_GEN5 = "Gen5";
    private static final String PANEL_TYPE_BSQ = "BSq";
    private static final String PANEL_TYPE_MX = "MX";
    private static final String PANEL_TYPE_R6 = "R6";

    // Ethernet Graphic Layout files
    private static final String LAYOUT_ETHERNET_GEN5_55IN = "layout_ethernet_gen5_55in";
    private static final String LAYOUT_ETHERNET_GEN5_65_75IN = "layout_ethernet_gen5_65_75in";
    private static final String LAYOUT_ETHERNET_PHANTOM_TRAIN = "layout_ethernet_mx2";
    private static final String LAYOUT_ETHERNET_BSQ      = "layout_ethernet_bsq";
    private static final String LAYOUT_ETHERNET_MX_65IN  = "layout_ethernet_mx_65in";
    private static final String LAYOUT_ETHERNET_MX_75_86IN = "layout_ethernet_mx_75_86in";
    private static final String LAYOUT_ETHERNET_R6_65IN  = "layout_ethernet_r6_65in";
    private static final String LAYOUT_ETHERNET_CASPER   = "layout_ethernet_iqh811";
    private static final String LAYOUT_ETHERNET_DRAGON   = "layout_ethernet_iqv811";

    private static final String LAYOUT_ETHERNET_SILK_ROAD = "layout_ethernet_silk_road";
    private static final String LAYOUT_USB_PORT_SILK_ROAD = "layout_usb_port_silk_road";
    private static final String LAYOUT_USB_PORT_CASPER   = "layout_usb_port_iqh811";
    private static final String LAYOUT_USB_PORT_DRAGON   = "layout_usb_port_iqv811";

    // Views
    public static final String TAG_USB_PORT_TEXT      = "usb_port_text";
    public static final String TAG_ETHERNET_TEXT      = "ethernet_text";
    public static final String TAG_ETHERNET_PANEL_IMAGE    = "ethernet_panel_image";
    public static final String TAG_ETHERNET_ARROW_IMAGE    = "ethernet_arrow_image";

    private final Context mContext;

    public PanelGraphic(Context context) {
        // mContext is null when the package is not installed; getResourceLayoutId then returns 0
        // for every name.
        mContext = getPackageContext(context, PANEL_GRAPHIC_PACKAGE_NAME);
    }

    public LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(mContext);
    }

    /**
     * With a non-null root, LayoutInflater attaches the new layout to root and returns root, so
     * the tag search runs over root's whole tree. A null ethernetIp leaves the text view as the
     * layout defines it.
     */
    public View inflateEthernetGraphic(int layoutId, ViewGroup root, String ethernetIp) {
        View rootView = LayoutInflater.from(mContext).inflate(layoutId, root);

        TextView textView = rootView.findViewWithTag(TAG_ETHERNET_TEXT);

        if (textView != null) {
            populateTextView(textView, ethernetIp);
        }

        return rootView;
    }

    public View inflateUsbPortGraphic(int layoutId, ViewGroup root, String usbPortText) {
        View rootView = LayoutInflater.from(mContext).inflate(layoutId, root);

        TextView textView = rootView.findViewWithTag(TAG_USB_PORT_TEXT);
        if (textView != null) {
            populateTextView(textView, usbPortText);
        }

        return rootView;
    }

    /**
     * Returns 0 both when the model or panel type has no layout name and when the name is not
     * found in the package, so callers can treat 0 as no graphic.
     */
    public int getEthernetLayoutId(String panelGen, BoardModel boardModel) {
        String resource = getEthernetLayoutName(panelGen, boardModel);
        if (resource != null) {
            Log.i(TAG, "Use ethernet layout with name: " + resource);
            return getResourceLayoutId(resource);
        }

        return 0;
    }

    public int getUsbPortLayoutId() {
        String resource = getUsbPortLayoutName();
        if (resource != null) {
            Log.i(TAG, "Use usb port layout with name: " + resource);
            return getResourceLayoutId(resource);
        }

        return 0;
    }

    private String getEthernetLayoutName(String panelGen, BoardModel boardModel) {
        // The device model decides first. panelGen and boardModel are only read on the AM40 and
        // AM50 path; every other model ignores them.
        switch (SMARTBuild.MODEL) {
            case AM40:
            case AM50:
                return getAMx0EthernetLayoutName(panelGen, boardModel);
            case iQH811:
                return getIQH811LayoutName();
            case iQV811:
                return LAYOUT_ETHERNET_DRAGON;
            case iQM995:
                return LAYOUT_ETHERNET_SILK_ROAD;
            default:
                Log.w(TAG, "Unknown board model: " + SMARTBuild.MODEL);
        }
        return null;
    }

    /**
     * Only three models have a USB port layout; any other model logs and yields null, so
     * getUsbPortLayoutId returns 0.
     */
    private String getUsbPortLayoutName() {
        switch (SMARTBuild.MODEL) {
            case iQH811:
                return LAYOUT_USB_PORT_CASPER;
            case iQV811:
                return LAYOUT_USB_PORT_DRAGON;
            case iQM995:
                return LAYOUT_USB_PORT_SILK_ROAD;
            default:
                Log.w(TAG, "Unsupported model type: " + SMARTBuild.MODEL);
        }
        return null;
    }

    private String getIQH811LayoutName() {
        if (SMARTBuild.isPhantomTrain()) {
            return LAYOUT_ETHERNET_PHANTOM_TRAIN;
        } else {
            return LAYOUT_ETHERNET_CASPER;
        }
    }

    private String getAMx0EthernetLayoutName(String panelGen, BoardModel boardModel) {
        // The comparison is exact and case-sensitive, because the constant is the receiver. A null
        // or unmatched panelGen, such as "gen5", falls through to the warning and null.
        if (PANEL_TYPE_GEN5.equals(panelGen)) {
            return getGen5EthernetLayoutName(boardModel);
        } else if (PANEL_TYPE_BSQ.equals(panelGen)) {
            return getBSqEthernetLayoutName(boardModel);
        } else if (PANEL_TYPE_MX.equals(panelGen)) {
            return getMXEthernetLayoutName(boardModel);
        } else if (PANEL_TYPE_R6.equals(panelGen)) {
            return getR6EthernetLayoutName(boardModel);
        }

        Log.w(TAG, "Unknown panel type: " + panelGen);
        return null;
    }

    private String getGen5EthernetLayoutName(BoardModel boardModel) {
        // B6055 and B6055_V2 use the 55-inch layout, and B6065, B6065_V2 and B6075 share one
        // layout. Any other board model logs its integer id and still gets the 55-inch layout, so
        // a Gen5 panel always gets a name.
        switch (boardModel) {
            case B6055_V2:
            case B6055:
                return LAYOUT_ETHERNET_GEN5_55IN;
            case B6065_V2:
            case B6065:
            case B6075:
                return LAYOUT_ETHERNET_GEN5_65_75IN;
            default:
                Log.w(TAG, "Unknown gen5 board model id: " + boardModel.toInteger());
                return LAYOUT_ETHERNET_GEN5_55IN;
        }
    }

    private String getBSqEthernetLayoutName(BoardModel boardModel) {
        // The switch only decides whether to log; every board model, known or not, ends with the
        // bsq layout.
        switch (boardModel) {
            case BSQ7075:
            case BSQ7086:
                break;
            default:
                Log.w(TAG, "Unknown bsq board model id: " + boardModel.toInteger());
                break;
        }
        return LAYOUT_ETHERNET_BSQ;
    }

    private String getMXEthernetLayoutName(BoardModel boardModel) {
        // Every MX board model maps to the 65-inch layout, whatever boardModel is.
        return LAYOUT_ETHERNET_MX_65IN;
    }

    private String getR6EthernetLayoutName(BoardModel boardModel) {
        return LAYOUT_ETHERNET_R6_65IN;
    }

    private int getResourceLayoutId(String resourceName) {
        // Without the panel graphic package there is no layout to find.
        if (mContext == null) {
            return 0;
        }
        Resources r = mContext.getResources();
        // getIdentifier returns 0 when no layout of that name exists, which is passed straight
        // back to the caller after the warning.
        int resId = r.getIdentifier(resourceName, LAYOUT_RESOURCES_TYPE,
                    PANEL_GRAPHIC_PACKAGE_NAME);

        if (resId == 0) {
            Log.w(TAG, "Can't find layout with name: " + resourceName);
        }

        return resId;
    }

    private void populateTextView(TextView view, String str) {
        // A null string leaves both the text and the typeface untouched; the font is only changed
        // when text is set.
        if (str != null) {
            view.setText(str);
            Typeface typeface = FontUtils.getHandwritingTypeface();
            if (typeface != null) {
                view.setTypeface(typeface);
            }
        }
    }

    private static Context getPackageContext(Context context,
                                             String packageName) {
        try {
            // Flags 0 gives a context for reading the other package's resources without loading
            // its code. A missing package is logged and turned into a null context instead of an
            // exception.
            return new PackageContextWrapper(context.createPackageContext(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Can't find resources apk package: " + packageName);
            return null;
        }
    }

    private static class PackageContextWrapper extends ContextWrapper {
        PackageContextWrapper(Context base) {
            super(base);
        }

        @Override
        public Context getApplicationContext() {
            return this;
        }
    }
}
