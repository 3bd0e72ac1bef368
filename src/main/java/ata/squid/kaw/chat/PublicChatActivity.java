/*
 * Builds a three-tab public chat screen on top of the shared chat base. It creates the global,
 * guild and ally tab fragments, maps the tab buttons to pager pages 0 to 2, and highlights the
 * current one. As the user types, it resizes the entry background and shows a character counter.
 * It switches the send button and entry styling between club announcement ("party") mode and
 * regular mode, and limits guild ads by player role. onLogin installs the text watcher, input type
 * and font, caches followed usernames, sizes the entry once, and only then calls initialize.
 */
package ata.squid.kaw.chat;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ata.common.TokenAutoCompleteTextView;
import ata.core.activity.Injector;
import ata.squid.common.chat.PublicChatCommonActivity;
import ata.squid.kaw.R;
import ata.squid.kaw.widget.ClubAnnouncementDialog;

import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.List;

// Supports global chat, alliance chat, and guild chat
public class PublicChatActivity extends PublicChatCommonActivity {

  /**
   * The counter row appears only when fewer than this many characters remain, e.g. max 200 and 170
   * typed leaves 30, so it shows.
   */
  static final int SHOW_CHARS_LEFT_UNDER = 40;
  @Injector.InjectView(R.id.chars_left_cell) LinearLayout charsLeftCell;
  @Injector.InjectView(R.id.chars_left) TextView charsLeft;

  @Injector.InjectView(R.id.chat_background) View chatBackground;

  @Injector.InjectView(R.id.chat_text_entry_view) TokenAutoCompleteTextView textView;

  // Tab buttons
  @Injector.InjectView(R.id.chat_tab_global_button) View globalTabButton;
  @Injector.InjectView(R.id.chat_tab_guild_button) View guildTabButton;
  @Injector.InjectView(R.id.chat_tab_clan_button) View clanTabButton;

  @Injector.InjectView(R.id.chat_send_button) TextView chatButton;

  /**
   * List order fixes the pager positions (global 0, guild 1, ally 2) that setupTabButtons and
   * updateTabButtons assume. Only the global fragment receives the moderator flag; the other two
   * get no arguments.
   */
  private List<Fragment> getTabFragments() {
    Bundle bundle = new Bundle();
    bundle.putBoolean("is_moderator", isModerator);
    List<Fragment> tabs = new ArrayList<>();

    Fragment fragment = new PublicChatTabFragment.GlobalChatTabFragment();
    fragment.setArguments(bundle);
    tabs.add(fragment);
    tabs.add(new PublicChatTabFragment.GuildChatTabFragment());
    tabs.add(new PublicChatTabFragment.AllyChatTabFragment());

    return tabs;
  }

  private void updateCharsLeft(String message) {
    int remainingChars = getResources().getInteger(R.integer.public_chat_max_length) - message.length();
    // The line count is floored at 1, so an empty box is sized as one line.
    float linesCount = Ints.max(chatEntry.getLineCount(), 1);
    // The background grows only up to four lines and keeps the four-line height after that.
    // Example: 2 lines at 20px text size gives (2 + 2.5) * 20 = 90px height, a -9px top margin and
    // 9px top padding.
    if (linesCount <= 4) {
      int height = (int)((linesCount + 2.5) * chatEntry.getTextSize());
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
      // The negative top margin of a tenth of the height pulls the background up over the view
      // above, and the equal top padding keeps its content in place.
      lp.setMargins(0, -height/10, 0, 0);
      chatBackground.setLayoutParams(lp);
      chatBackground.setPadding(0, height/10, 0, 0);
    }
    if (remainingChars < SHOW_CHARS_LEFT_UNDER) {
      charsLeftCell.setVisibility(View.VISIBLE);
      // The format string receives the typed length and the maximum length, not remainingChars.
      charsLeft.setText(String.format(getResources().getString(R.string.public_chat_characters_left_count),
          message.length(), getResources().getInteger(R.integer.public_chat_max_length)));
    } else {
      charsLeftCell.setVisibility(View.GONE);
    }
  }

  @Override
  protected boolean canSendGuildAd() {
    // Guild ads need the base permission and a player role other than 0 or 4.
    if (super.canSendGuildAd()) {
      if (playerRole == 4 || playerRole == 0)
        return false;
      return true;
    } else {
      return false;
    }
  }

  //[*clan ad chat - start*]
  @Override
  protected void findChatButton() {
    chatButton = (TextView) findViewById(R.id.chat_send_button);
  }
  //[*clan ad chat - end*]

  @Override
  protected PublicChatCommonActivity.TabPager getTabFragmentAdapter() {
    List<Fragment> fragments = getTabFragments();
    return new PublicChatCommonActivity.TabPager(fragments);
  }

  @Override
  public void onLogin() {
    super.onLogin();

    // Every edit recomputes the entry size and the counter.
    chatEntry.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override
      public void afterTextChanged(Editable s) {
        updateCharsLeft(s.toString());
      }
    });

    //[*clan ad chat - start*]
    chatEntry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    // The font is loaded from the app's assets on each login.
    Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Asul-Regular.ttf");
    chatEntry.setTypeface(tf);
    //[*clan ad chat - end*]

    /*
    cache the followed usernames
     */
    core.relationshipManager.cacheFollowedUsernames();

    // Sizes the entry for any text already present, since the watcher fires only on later edits;
    // initialize runs after all of this setup.
    updateCharsLeft(chatEntry.getText().toString());
    super.initialize();
  }

  @Override
  protected void setParty() {
    // When club announcements are disabled, party mode changes nothing and super.setParty is
    // skipped.
    if (!core.clubAnnouncementEnabled) return;
    chatButton.setText("Preview");
    chatButton.setBackgroundResource(R.drawable.bt_yellow);
    textView.setHintTextColor(ContextCompat.getColor(getBaseContext(), R.color.gray));
    textView.setBackgroundResource(R.drawable.bg_chat_ad);
    chatBackground.setBackgroundResource(R.drawable.bg_clanads);
    chatBackground.getLayoutParams();
    super.setParty();
  }

  @Override
  protected void setRegular() {
    chatButton.setBackgroundResource(R.drawable.bt_blue);
    chatButton.setText("Send");
    textView.setHint("Type a message here...");
    // The hint colour is a packed ARGB int rather than a colour resource.
    textView.setHintTextColor(-4605511);
    textView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.gray));
    textView.setBackgroundResource(R.drawable.bg_chat_normal);
    chatBackground.setBackgroundResource(R.drawable.bg_footer);
    super.setRegular();
  }

  @Override
  protected void setupTabButtons() {
    globalTabButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Page indices must match the fragment order in getTabFragments.
        viewPager.setCurrentItem(0, true);
      }
    });

    guildTabButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        viewPager.setCurrentItem(1, true);
      }
    });

    clanTabButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        viewPager.setCurrentItem(2, true);
      }
    });
  }

  @Override
  protected void updateTabButtons() {
    globalTabButton.setSelected(viewPager.getCurrentItem() == 0);
    guildTabButton.setSelected(viewPager.getCurrentItem() == 1);
    clanTabButton.setSelected(viewPager.getCurrentItem() == 2);

    // The selected tab gets 5px top padding and the others 10px, so the active tab sits higher.
    globalTabButton.setPadding(0, viewPager.getCurrentItem() == 0 ? 5 : 10, 0, 0);
    guildTabButton.setPadding(0, viewPager.getCurrentItem() == 1 ? 5 : 10, 0, 0);
    clanTabButton.setPadding(0, viewPager.getCurrentItem() == 2 ? 5 : 10, 0, 0);
  }

  @Override
  public ClubAnnouncementDialog
  showClubAnnouncementDialog(final Activity activity, CharSequence message,
  final View.OnClickListener userOnClick, final View.OnClickListener cancelOnClick) {
    // Builds the dialog and hands content and listeners to the inherited overload. It then sets
    // the window to full parent width and content height.
    ClubAnnouncementDialog alertDialog = new ClubAnnouncementDialog(activity);
    showClubAnnouncementDialog(alertDialog, activity, message, userOnClick, cancelOnClick);
    alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    return alertDialog;
  }

}
