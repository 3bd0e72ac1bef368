/*
 * Shows an out-of-troops dialog in one of three modes: use a regen item, buy regens through an
 * in-app product, or redeem a regen. Each setup method stores the button text and listener,
 * message, count, header and two display flags in fields. onLogin inflates the layout, clears the
 * window background and calls initialize, which copies those fields into the injected views and
 * adds two buttons. A setup method therefore has to run before onLogin, or the views show empty
 * values.
 */
package ata.squid.kaw.widget;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.models.Product;
import ata.squid.common.widget.OutOfTroopsDialogBase;
import ata.squid.kaw.R;

public class OutOfTroopsDialog extends OutOfTroopsDialogBase {

  @Injector.InjectView(R.id.alert_buttons)
  LinearLayout buttonsView;

  private int bg;
  private View.OnClickListener buyButtonListener;
  private String buyButtonText;

  // Item count text shown next to the item image
  private String numberOfItems;

  protected CharSequence header;
  @Injector.InjectView(R.id.alert_header_text)
  TextView headerTextView;

  @Injector.InjectView(R.id.alert_text)
  TextView messageView;

  @Injector.InjectView(R.id.items_num)
  TextView itemsNumView;

  @Injector.InjectView(R.id.out_of_troops_header)
  ImageView headerView;
  
  @Injector.InjectView(R.id.item)
  LinearLayout itemView;
  
  /**
   * Chooses the item backdrop in initialize: true gives the regen image and false the nobility
   * image. The use-regen mode sets it false, and the other two set it true.
   */
  private Boolean isCrystal = true;

  /**
   * The stored text and listener are only applied when initialize builds the buy button.
   */
  private void commonSetup(String buyButtonText, View.OnClickListener buyButtonListener) {
    this.buyButtonListener = buyButtonListener;
    this.buyButtonText = buyButtonText;
  }

  private void initialize() {
    messageView.setText(message);
    itemsNumView.setText(numberOfItems);
    headerTextView.setText(header);
    
  // Show the header image only when bg is 1
    if(bg == 1)
    	headerView.setVisibility(View.VISIBLE);
    else
    	headerView.setVisibility(View.GONE);
    
    // "Not now" only dismisses the dialog. The second button uses the stored text and listener; if
    // no setup method ran, both are null.
    buttonsView.addView(createButton("Not now", view -> OutOfTroopsDialog.this.dismiss(), R.drawable.yellow_button));
    buttonsView.addView(createButton(buyButtonText, buyButtonListener, R.drawable.bt_blue));

    if (isCrystal) {
    	itemView.setBackgroundResource(R.drawable.regen);
    } else {
    	itemView.setBackgroundResource(R.drawable.nobility_large);
    }
  }

  private void setBg(int bg) {
	    this.bg = bg;
	  }


  private void setHeader(CharSequence header) {
	    this.header = header;
  }	  
  
  private void setNumberOfItems(String numberOfItems) {
    this.numberOfItems = numberOfItems;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onLogin() throws RemoteClient.FriendlyException {
    super.onLogin();

    setContentView(R.layout.out_of_troops_alert);
    // A transparent window background lets the layout's own artwork define the dialog edges.
    getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

    initialize();
  }

  @Override
  protected void setupForBuyRegen(View.OnClickListener buyButtonListener) {
    commonSetup("Use", buyButtonListener);
    setMessage(getString(R.string.out_of_troops_buy_regen_dialog));
    setNumberOfItems(" x10");
    setHeader(getString(R.string.out_of_troops_dialog_header));
    setBg(0);
    isCrystal = false;
  }

  @Override
  protected void setupForPurchaseRegenIAP(Product product, View.OnClickListener buyButtonListener) {
    // The localized price becomes the button text, and the count comes from the first product
    // item. For example, an itemCount of 5 shows " x5".
    commonSetup(product.localizedPrice, buyButtonListener);

    int regens = product.productItemList.get(0).itemCount;
    setHeader(getString(R.string.out_of_troops_purchase_header));
    // Only this mode sets bg to 1, which makes initialize show the header image.
    setBg(1);
    setNumberOfItems(" x" + regens);
    setMessage(product.description);
    isCrystal = true;
  }

  @Override
  protected void setupForRedeemRegen(View.OnClickListener buyButtonListener) {
    commonSetup("Use", buyButtonListener);
    setMessage(getString(R.string.out_of_troops_redeem_regen_dialog));
    setNumberOfItems(" x1");
    setHeader(getString(R.string.out_of_troops_dialog_header));
    setBg(0);
    isCrystal = true;
  }
}
