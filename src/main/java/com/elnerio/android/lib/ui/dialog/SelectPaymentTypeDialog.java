/*
 * Builds the dialog that lists the payment types a user can choose from. createContentView stacks
 * a header, a divider, a title, the scrolling list and a footer in a RelativeLayout, placing each
 * by view id relative to its neighbour. The session's IS_AUTHORIZE flag decides both which sales
 * points appear and the title text. Taps on rows go to PaymentTypeItemClickListener.
 */
package com.elnerio.android.lib.ui.dialog;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.model.SalesPoint;
import com.elnerio.android.lib.support.ActivityProvider;
import com.elnerio.android.lib.support.DensityUtils;
import com.elnerio.android.lib.support.ResourceHelper;
import com.elnerio.android.lib.adapter.SalesPointAdapter;
import com.elnerio.android.lib.ui.widget.DividerView;

import java.util.ArrayList;

public class SelectPaymentTypeDialog
  extends BaseDialog
{
/**
 * PayPalInitTask also uses this log tag.
 */
static final String TAG = SelectPaymentTypeDialog.class.getSimpleName();
  /**
   * This field is package-visible so PaymentTypeItemClickListener and PayPalInitTask can read its
   * adapter and lock or reset the list. It stays null until createContentView assigns it.
   */
  ListView list;
  
  public SelectPaymentTypeDialog()
  {
    // The dialog is built on the activity that ActivityProvider currently holds.
    super(ActivityProvider.getInstance().getActivity());
  }
  
  protected final String getDialogName()
  {
	return "SelectPaymentTypeDialog";
  }
  
  public final ListView getList()
  {
    return this.list;
  }
  
  protected final View createContentView()
  {
    RelativeLayout root = new RelativeLayout(getContext());
    LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    rootParams.gravity = Gravity.CENTER_HORIZONTAL;
    root.setLayoutParams(rootParams);
    root.setGravity(Gravity.CENTER_HORIZONTAL);
    root.setBackgroundColor(-1118482);
    HeaderView header = new HeaderView(getContext());
    // Ids 60 to 63 are the anchors for the BELOW and ABOVE rules and must stay distinct within
    // this layout.
    header.setId(60);
    LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    root.addView(header, headerParams);
    int padding = DensityUtils.dpToPx(10);
    DividerView divider = new DividerView(getContext(), true);
    divider.setId(61);
    // Height 1 is in raw pixels, giving a hairline under the header.
    RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
    dividerParams.setMargins(padding, 0, padding, 0);
    dividerParams.addRule(RelativeLayout.BELOW, header.getId());
    root.addView(divider, dividerParams);
    // The flag is read once here, so changing it later does not rebuild the title or the list.
    boolean authorize = CheckoutSession.getInstance().getBoolean("IS_AUTHORIZE");
    TextView title = new TextView(getContext());
    if (!authorize) {
      title.setText(ResourceHelper.getString(R.string.select_payment_type));
    } else {
      title.setText(ResourceHelper.getString(R.string.select_payment_method_title));
    }
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
    title.setTextColor(-14541025);
    title.setId(62);
    title.setPadding(padding, padding, padding, padding);
    title.setSingleLine();
    RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    titleParams.addRule(RelativeLayout.BELOW, divider.getId());
    // In left-to-right mode the default gravity is kept.
    if (CheckoutSession.getInstance().isRightToLeft()) {
      title.setGravity(Gravity.RIGHT);
    }
    root.addView(title, titleParams);
    list = new ListView(getContext());
    ListView listView = list;
    // There is no top padding and 5 dp of bottom padding, so the first row sits directly under the
    // title.
    listView.setPadding(padding, 0, padding, DensityUtils.dpToPx(5));
    list.setVerticalScrollBarEnabled(true);
    ListAdapter adapter;
    if (authorize)
    {
      // Authorize mode offers only credit card and PayPal
      ArrayList<SalesPoint> salesPoints = CheckoutSession.getInstance().getAuthorizeData().getSalesPoints();
      ArrayList filtered = new ArrayList();
      // Keeps only names equal to the add_credit_card string or to "PayPal", in their original
      // order. For example, credit card, Klarna and PayPal reduce to credit card and PayPal. If
      // nothing matches, the list is empty.
      for (int i = 0; i < salesPoints.size(); i++) {
        if ((salesPoints.get(i).getName().equals(ResourceHelper.getString(R.string.add_credit_card))) || (salesPoints.get(i).getName().equals("PayPal")))
        {
          filtered.add(salesPoints.get(i));
        }
      }
      adapter = new SalesPointAdapter(getContext(), filtered);
      listView = list;
    }
    else
    {
      // Outside authorize mode every sales point from the session's authorize data is shown
      // without filtering.
      adapter = new SalesPointAdapter(getContext(), CheckoutSession.getInstance().getAuthorizeData().getSalesPoints());
    }
    listView.setAdapter(adapter);
    list.setOnItemClickListener(new PaymentTypeItemClickListener(this));
    FooterView footer = new FooterView(getContext());
    // The footer id must be assigned here, before listParams reference it. An unset id would leave
    // the ABOVE rule with nothing to anchor to.
    footer.setId(63);
    RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    listParams.addRule(RelativeLayout.BELOW, title.getId());
    listParams.addRule(RelativeLayout.ABOVE, footer.getId());
    // The list is added before the footer view, and its ABOVE rule finds the footer by id once
    // both are in the layout.
    root.addView(list, listParams);
    RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    // The list fills the space between title and footer and
    // scrolls inside it.
    footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    root.addView(footer, footerParams);
    return root;
  }
}
