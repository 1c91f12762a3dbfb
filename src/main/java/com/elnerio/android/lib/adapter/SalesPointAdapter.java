/*
 * Builds one list row per SalesPoint. On the left, a 70dp box holds the icon, with a dotted
 * separator along its right edge. The name sits next to that box, and an arrow drawable sits at
 * the right of the row. The item list is kept by reference from the constructor. Row ids come from
 * each SalesPoint's own id, so they follow the item rather than its position. No click listeners
 * are set on any of these views.
 */
package com.elnerio.android.lib.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnerio.android.lib.R;
import com.elnerio.android.lib.support.ResourceHelper;
import com.elnerio.android.lib.model.SalesPoint;
import com.elnerio.android.lib.ui.drawable.ArrowDrawable;

import java.util.ArrayList;

import static com.elnerio.android.lib.support.DensityUtils.dpToPx;

/**
 * 
 * An adapter class for {@link SalesPoint} items.
 */
public final class SalesPointAdapter extends BaseAdapter {

    /** The items in this adapter. */
    private ArrayList items;
    /** The context in which this adapter operates. */
    private Context context;

    /**
     * Creates a new instance based on the parameters provided.
     * @param c The context in which this adapter operates.
     * @param i The items in this adapter.
     */
    public SalesPointAdapter(Context c, ArrayList i) {
        context = c;
        // The list is not copied, so later changes by the caller show up here. Every element must
        // be a SalesPoint, or getItemId and getView throw ClassCastException.
        items = i;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The model's id is returned instead of the position, so an id stays with its item when
        // the list is reordered.
        return ((SalesPoint) (items.get(position))).getId();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Every call inflates nothing and reuses nothing; a full row is built from scratch each
        // time.
        SalesPoint fs = (SalesPoint) items.get(position);

        RelativeLayout sourceLayout = new RelativeLayout(context);
        sourceLayout.setGravity(Gravity.CENTER_VERTICAL);
        int sourceHeight = dpToPx(50);
        // Full width and a fixed 50dp height, the same as the fund source rows.
        sourceLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, sourceHeight));

        RelativeLayout sourceLogo = new RelativeLayout(context);

        int logoWidth = dpToPx(70);
        RelativeLayout.LayoutParams sourceLogoLp = new RelativeLayout.LayoutParams(logoWidth,
                android.widget.RelativeLayout.LayoutParams.FILL_PARENT);
        sourceLogoLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        sourceLogoLp.rightMargin = dpToPx(10);
        // The name label is placed with RIGHT_OF this id, so changing one value means changing the
        // other.
        sourceLogo.setId(121);
        sourceLayout.addView(sourceLogo, sourceLogoLp);

        ImageView icon = new ImageView(context);
        int iconWidth = dpToPx(55);
        int iconHeight = dpToPx(30);
        RelativeLayout.LayoutParams iconLp = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
        // The 55x30dp icon is centred inside the 70dp-wide logo box.
        iconLp.addRule(RelativeLayout.CENTER_IN_PARENT);

        icon.setImageBitmap(ResourceHelper.getBitmap(fs.getIconResId()));
        sourceLogo.addView(icon, iconLp);

        ImageView dottedLine = new ImageView(context);
        dottedLine.setImageBitmap(ResourceHelper.getBitmap(R.drawable.dotted_line));

        int dottedWidth = dpToPx(2);
        int dottedHeight = dpToPx(42);
        RelativeLayout.LayoutParams dottedLineLp = new RelativeLayout.LayoutParams(dottedWidth, dottedHeight);
        dottedLineLp.addRule(RelativeLayout.CENTER_VERTICAL);
        // The 2x42dp dotted line sits against the right edge of the logo box and is centred
        // vertically. It separates the icon from the name within the 50dp row.
        dottedLineLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        sourceLogo.addView(dottedLine, dottedLineLp);

        TextView info = new TextView(context);
        // Wrap-content on both axes, with no rule against the arrow, so the label's width is set
        // only by the text.
        RelativeLayout.LayoutParams infoLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        infoLp.addRule(RelativeLayout.CENTER_VERTICAL);
        infoLp.addRule(RelativeLayout.RIGHT_OF, 121);
        info.setText(fs.getName());
        info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        info.setTextColor(0xff221f1f);
        sourceLayout.addView(info, infoLp);

        ImageView arrowForward = new ImageView(context);
        int widthPx = dpToPx(18);
        int heightPx = dpToPx(34);
        RelativeLayout.LayoutParams arrowLp = new RelativeLayout.LayoutParams(widthPx, heightPx);
        arrowLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        arrowLp.addRule(RelativeLayout.CENTER_VERTICAL);
        // The arrow is drawn by ArrowDrawable as the view's background, at 18x34dp, aligned right
        // and centred vertically.
        arrowForward.setBackgroundDrawable(new ArrowDrawable());

        sourceLayout.addView(arrowForward, arrowLp);

        return sourceLayout;
    }

}
