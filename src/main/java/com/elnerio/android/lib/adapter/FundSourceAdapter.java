/*
 * Builds one list row per fund source. Each row has a clickable item area holding the source's
 * icon and a label, and a delete icon pinned to the right. The label's text depends on the
 * source's concrete model class. Both listeners are shared by every row, so the row position is
 * stored as the view id of the item area and of the delete icon; a listener can call getId() on
 * the clicked view to find the entry. Sources the CheckoutSession does not accept still appear,
 * but their item area is made non-clickable.
 */
package com.elnerio.android.lib.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.support.ResourceHelper;
import com.elnerio.android.lib.model.CreditCard;
import com.elnerio.android.lib.model.FundSource;
import com.elnerio.android.lib.model.BankAccount;
import com.elnerio.android.lib.model.PaymentCard;

import java.util.ArrayList;
import java.util.List;

import static com.elnerio.android.lib.support.DensityUtils.dpToPx;

/**
 *
 * An adapter class for the {@link FundSource} items.
 */
public final class FundSourceAdapter extends BaseAdapter {

    /** The items in this adapter. */
    private ArrayList items;
    /** The context in which this adapter operates. */
    private Context context;
    /** The listener invoked when a delete action is perfomed. */
    private OnClickListener deleteListener;
    /** The listener invoked when an item is clicked. */
    private OnClickListener itemClickListener;

    /**
     * Creates a new instance based on the parameters provided.
     * @param c The context in which this adapter operates.
     * @param fundSources The items in this adapter.
     * @param deleteListener The listener invoked when a deletion is performed.
     * @param itemClickListener The listener invoked when an item is clicked.
     */
    public FundSourceAdapter(Context c, List fundSources, OnClickListener deleteListener, OnClickListener itemClickListener) {
        context = c;
        items = new ArrayList();
        // The caller's list is kept by reference, not copied, and must really be an ArrayList or
        // this cast throws ClassCastException. The empty list created on the line above is
        // replaced here.
        items = (ArrayList) fundSources;
        this.deleteListener = deleteListener;
        this.itemClickListener = itemClickListener;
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
        // The id is just the position, so ids shift whenever entries are added to or removed from
        // the backing list.
        return position;
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        // Every call builds a fresh view tree, and convertView is ignored. The element at position
        // must be a FundSource, or the cast fails.
        FundSource fs = (FundSource) items.get(position);

        RelativeLayout layout = new RelativeLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // Full width and a fixed 50dp height, with 10dp of horizontal padding on both sides.
        layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, dpToPx(50)));
        layout.setPadding(dpToPx(10), 0, dpToPx(10), 0);

        ImageView delete = new ImageView(context);
        // The position becomes the delete icon's id, which is how deleteListener can tell which
        // entry to remove.
        delete.setId(position);
        delete.setOnClickListener(deleteListener);
        delete.setImageBitmap(ResourceHelper.getBitmap(R.drawable.delete));
        delete.setEnabled(true);
        // The icon is kept non-focusable, since a focusable child inside a list row can take focus
        // away from the row.
        delete.setFocusable(false);

        // The item area gets a fixed 235dp width, which leaves the right side of the row free for
        // the 32dp delete icon.
        int itemWidth = dpToPx(235);
        RelativeLayout.LayoutParams itemLayoutParams;

        RelativeLayout item = new RelativeLayout(context);
        // This uses the same id as the delete icon; the two sit under the same parent, so a
        // listener cannot tell them apart by id alone.
        item.setId(position);

        itemLayoutParams = new RelativeLayout.LayoutParams(itemWidth, android.widget.RelativeLayout.LayoutParams.FILL_PARENT);
        item.setOnClickListener(itemClickListener);
        // The item starts clickable, and the type checks below may turn this off.
        item.setClickable(true);
        item.setEnabled(true);

        layout.addView(item, itemLayoutParams);

        RelativeLayout creditCardLogo = new RelativeLayout(context);
        // The label is positioned with RIGHT_OF this id, so the two values must stay equal.
        creditCardLogo.setId(121);
        RelativeLayout.LayoutParams creditCardLogoParams = new RelativeLayout.LayoutParams(dpToPx(70),
                android.widget.RelativeLayout.LayoutParams.FILL_PARENT);
        creditCardLogoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        creditCardLogoParams.rightMargin = dpToPx(10);

        item.addView(creditCardLogo, creditCardLogoParams);

        ImageView icon = new ImageView(context);
        RelativeLayout.LayoutParams iconLp = new RelativeLayout.LayoutParams(dpToPx(55), dpToPx(30));
        iconLp.addRule(RelativeLayout.CENTER_IN_PARENT);

        icon.setImageBitmap(ResourceHelper.getBitmap(fs.getIconResId()));
        creditCardLogo.addView(icon, iconLp);

        TextView cardType = new TextView(context);
        String value;
        // The label is chosen by type. A credit card shows a mask plus its last digits and a
        // trailing space; for example, last digits 4242 gives "**** 4242 ". Any other type not
        // matched below shows getName().
        if(fs instanceof CreditCard) {
            CreditCard cc = (CreditCard) fs;
            value = "**** " + cc.getLastDigits() + " ";
            cardType.setText(value);
            // A card whose id the session does not accept stays in the list but cannot be clicked.
            if(!CheckoutSession.getInstance().isAccepted(cc.getId())) {
                item.setClickable(false);
            }
        } else if(fs instanceof BankAccount) {
            BankAccount ba = (BankAccount) fs;
            String email = ba.getEmail();
            // A null or empty email shows the add_paypal prompt string instead of an address. A
            // real email is forced onto a single line.
            if(email == null || email.length() == 0) {
                value = ResourceHelper.getString(R.string.add_paypal);
                cardType.setText(value);
            } else {
                cardType.setText(email);
                cardType.setSingleLine();
            }
            // Bank-account rows are disabled as a whole whenever the session flag is unset,
            // regardless of the individual account.
            if(!CheckoutSession.getInstance().isFlagSet("IS_PAYPAL_ACCEPTED")) {
                item.setClickable(false);
            }
        } else if(fs instanceof PaymentCard) {
            PaymentCard qc = (PaymentCard) fs;
            // Payment cards show the account number unchanged.
            value = qc.getAccountNumber();
            cardType.setText(value);
        } else
            cardType.setText(fs.getName());

        RelativeLayout.LayoutParams cardTypeLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        cardTypeLp.addRule(RelativeLayout.CENTER_VERTICAL);
        cardTypeLp.addRule(RelativeLayout.RIGHT_OF, 121);
        cardType.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        cardType.setTextColor(0xff221f1f);

        item.addView(cardType, cardTypeLp);

        RelativeLayout.LayoutParams deleteLp = new RelativeLayout.LayoutParams(dpToPx(32), dpToPx(32));
        deleteLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        deleteLp.addRule(RelativeLayout.CENTER_VERTICAL);
        deleteLp.leftMargin = dpToPx(5);

        // The delete icon is added to the outer row, not to the item area, so its clicks go only
        // to deleteListener. It is 32dp square with a 5dp left margin.
        layout.addView(delete, deleteLp);
        layout.setClickable(true);
        return layout;
    }

}
