package ata.squid.common.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.core.dialogs.WebDialog;
import ata.squid.common.R;

public class SquidWebDialog extends WebDialog implements DialogInterface.OnCancelListener {
    private static final String TAG = SquidWebDialog.class.getCanonicalName();

    /**
     * Defaults to the translucent no-title theme. Any of the three labels may be null to hide that
     * button.
     */
    public SquidWebDialog(Context context, final WebDialogListener listener, final String url, final boolean useJs, final boolean dismissible, final String btnLeftText, final String btnRightText /*= null*/, final String btnBottomText /*= null*/) {
        this(context, listener, url, useJs, dismissible, btnLeftText, btnRightText, btnBottomText, android.R.style.Theme_Translucent_NoTitleBar);
    }

    public SquidWebDialog(Context context, final WebDialogListener listener, final String url, final boolean useJs, final boolean dismissible, final String btnLeftText /*= null*/, final String btnRightText /*= null*/, final String btnBottomText /*= null*/, final int themeResId /*= android.R.style.Theme_Translucent_NoTitleBar*/) {
        super(context, listener, url, useJs, dismissible, null, btnLeftText, btnRightText, btnBottomText, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touching outside the window cancels the dialog, which reaches the cancel listener
        // registered at the end of onCreate.
        this.setCanceledOnTouchOutside(true);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_web);
        final WebView wv = findViewById(R.id.wv_dialog_webview);
        final TextView textView = findViewById(R.id.tv_dialog_textview);

        // WebView has JavaScript off by default, so it stays off unless useJs is set.
        if(useJs) {
            wv.getSettings().setJavaScriptEnabled(true);
        }

        // Anything that isn't a web address is shown as plain text
        if(url.startsWith("https://") || url.startsWith("http://")) {
            wv.loadUrl(url);
        } else {
            // Any text without an http or https scheme, e.g. "Server maintenance", replaces the
            // web view. url must be non-null, or the startsWith checks above throw first.
            wv.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
            textView.setText(url);
        }
        // The transparent background and software layer are set before the first load, and the
        // client below applies both again each time a page finishes.
        wv.setBackgroundColor(Color.TRANSPARENT);
        wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                wv.setBackgroundColor(Color.TRANSPARENT);
                wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
              // Returning false lets this WebView follow links itself instead of handing them to
              // another app.
              return false;
            }
        });

        Button buttonOne = findViewById(R.id.btn_one);
        // Counts only the left and right buttons. The bottom button never changes it, so the left
        // and right buttons alone decide whether the container or the spacer is hidden below.
        int buttonCount = 0;
        if (btnLeftText != null) {
            buttonOne.setText(btnLeftText);
            buttonOne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // The listener runs before dismiss and learns through the flag whether the
                        // dialog is about to close; the right and bottom buttons follow the same
                        // order.
                        listener.onLeftButton(dismissible);
                    }
                    if(dismissible) {
                        dismiss();
                    }
                }
            });
            buttonCount++;
        } else {
            buttonOne.setVisibility(View.GONE);
        }
        Button buttonTwo = findViewById(R.id.btn_two);
        if (btnRightText != null) {
            buttonCount++;
            if (btnRightText.equals("TAKE THE SURVEY")) {
                // Only the exact label "TAKE THE SURVEY" gets a fixed width of 150 dp, e.g. 300 px
                // at density 2.0. The cast assumes buttonTwo sits in a LinearLayout and throws
                // ClassCastException otherwise.
                ViewGroup.LayoutParams btnLayoutParams = buttonTwo.getLayoutParams();
                ((LinearLayout.LayoutParams) btnLayoutParams).width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getContext().getResources().getDisplayMetrics());
                buttonTwo.setLayoutParams(btnLayoutParams);
            }
            buttonTwo.setText(btnRightText);
            buttonTwo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onRightButton(dismissible);
                    }
                    if(dismissible) {
                        dismiss();
                    }
                }
            });
        } else {
            buttonTwo.setVisibility(View.GONE);
        }
        Button buttonThree = findViewById(R.id.btn_three);
        if (btnBottomText != null) {
            buttonThree.setText(btnBottomText);
            buttonThree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onBottomButton(dismissible);
                    }
                    if(dismissible) {
                        dismiss();
                    }
                }
            });
        } else {
            buttonThree.setVisibility(View.GONE);
            ImageView bottomImageView = findViewById(R.id.bottom_image);
            // With no bottom button, bottom_image gets zero height and weight 12, so it takes its
            // weighted share of the LinearLayout's spare height. The new LayoutParams replace the
            // XML ones, so any margins set there are dropped.
            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 12f);
            bottomImageView.setLayoutParams(contentParams);
        }
        // With neither side button, the whole ll_button_container is hidden.
        if (buttonCount == 0) {
            View allButtons = findViewById(R.id.ll_button_container);
            allButtons.setVisibility(View.GONE);
        } else if (buttonCount == 1) {
            View allButtons = findViewById(R.id.ll_button_spacing);
            allButtons.setVisibility(View.GONE);
        }
        // Cancel events, such as a touch outside, go to this dialog's onCancel. That method comes
        // from a superclass, since this class declares none.
        setOnCancelListener(this);
    }
}
