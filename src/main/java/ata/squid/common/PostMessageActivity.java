/*
 * A base screen for composing a short text message. Subclasses supply the title and the send
 * behaviour, and may change the length limit. After login it builds the layout, seeds the field
 * from the text extra and saved state, and keeps a live character countdown. The countdown enables
 * send only for a non-empty (or allowed empty) message within the limit. The draft is saved on
 * pause under the key message.
 */
package ata.squid.common;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ata.common.Emoji;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;

public abstract class PostMessageActivity extends BaseActivity {
  @Injector.InjectView(R.id.post_message_title) protected TextView title;
  @Injector.InjectView(R.id.post_message_text) protected EditText text;
  @Injector.InjectView(R.id.post_message_chars_left) protected TextView charLeft;
  @Injector.InjectView(R.id.post_message_send) protected View sendButton;
  static int DEFAULT_MAX_MESSAGE_LENGTH = 90;

  private boolean allowEmpty = false;

  /**
   * A progress callback whose successful result closes this screen, for subclasses to pass to
   * their send request.
   */
  public class SendMessageCallback<E> extends ProgressCallback<E> {
    public SendMessageCallback(CharSequence msg) {
      super(msg);
    }
    @Override @SuppressWarnings("unused")
    protected void onResult(E none) throws RemoteClient.FriendlyException {
      PostMessageActivity.this.finish();
    }
  }

  private void updateOnTextEntry(CharSequence sequence) {
    int maxLength = getMaxMessageLength();
    int count = sequence.length();
    // Trace with the default limit of 90: 0 chars disables send unless empty is allowed. 90 chars
    // enables it and shows 0. 91 chars disables it and shows -1 in the invalid colour.
    sendButton.setEnabled((count > 0 || allowEmpty) && count <= maxLength);
    int left = maxLength - count;
    charLeft.setText(left + "");
    if (left < 0)
      charLeft.setTextColor(getResources().getColor(R.color.invalid_char_count));
    else
      charLeft.setTextColor(getResources().getColor(R.color.valid_char_count));
  }

  /**
   * Subclasses override this to change the limit; every text change reads it again.
   */
  protected int getMaxMessageLength() {
    return DEFAULT_MAX_MESSAGE_LENGTH;
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.alternate_menu, menu);
    return true;
  }

  @Override
  protected void onLogin() throws RemoteClient.FriendlyException {
    setContentView(R.layout.post_message);
    title.setText(getMessageTitle());

    if (getIntent().hasExtra("text"))
      text.setText(getIntent().getStringExtra("text"));

    // allow_empty lets send be enabled while the field has no text.
    allowEmpty = getIntent().getBooleanExtra("allow_empty", false);
    // This restore runs after the text extra is applied.
    loadEditTextState(text, "message");
    // Called once here so the button state and countdown match the initial text before any edit.
    updateOnTextEntry(text.getText());
    text.setSelectAllOnFocus(true);
    text.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) { }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateOnTextEntry(s);
      }

    });
    // setFilters replaces any filters set earlier on the field with just the emoji filter.
    text.setFilters(new InputFilter[]{Emoji.emojiInputFilterIfNeeded});
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saved under the same key that onLogin restores from.
    saveEditTextState(text, "message");
  }

  protected abstract CharSequence getMessageTitle();

  /**
   * Click handler for the send view; the text is passed untrimmed.
   */
  public void send(View view) {
    sendMessage(text.getText().toString());
  }

  protected abstract void sendMessage(String message);
}
