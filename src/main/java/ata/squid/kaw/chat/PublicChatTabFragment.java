/*
 * Supplies the three concrete chat tabs for the shared tab base, each giving its own chat observer
 * and UI behaviour. Only the global tab provides its own adapter. That adapter renders two row
 * kinds. Club announcement rows get a fuzzy age, a username colour and a click that opens the
 * club's profile. Regular rows whose username is the "**UPDATE**" marker are relabelled in red.
 */
package ata.squid.kaw.chat;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ata.core.util.Utility;
import ata.squid.common.chat.PublicChatTabCommonFragment;
import ata.squid.common.guild.GuildProfileCommonActivity;
import ata.squid.core.models.chat.ClubAnnouncementMessage;
import ata.squid.core.models.chat.Message;
import ata.squid.kaw.R;

import com.google.common.collect.Lists;

public abstract class PublicChatTabFragment extends PublicChatTabCommonFragment {

  /**
   * This is the only tab that overrides createPublicChatAdapter; the guild and ally tabs keep
   * whatever the base creates.
   */
  public static class GlobalChatTabFragment extends PublicChatTabFragment {
    @Override
    protected PublicChatCommonAdapter createPublicChatAdapter() {
      return new PublicChatAdapter();
    }

    @Override
    protected ChatObserver createChatObserver() {
      return new GlobalChatObserver();
    }

    @Override
    protected TabUIBehaviour createTabUIBehaviour() {
      return new GlobalChatBehaviour();
    }
  }

  public static class GuildChatTabFragment extends PublicChatTabFragment {
    @Override
    protected ChatObserver createChatObserver() {
      return new GuildChatObserver();
    }

    @Override
    protected TabUIBehaviour createTabUIBehaviour() {
      return new GuildChatBehaviour();
    }
  }

  public static class AllyChatTabFragment extends PublicChatTabFragment {
    @Override
    protected ChatObserver createChatObserver() {
      return new AllyChatObserver();
    }

    @Override
    protected TabUIBehaviour createTabUIBehaviour() {
      return new AllyChatBehaviour();
    }
  }


  public class PublicChatAdapter extends PublicChatCommonAdapter {
    public PublicChatAdapter() {
      // The layout and holder arrays are parallel: index 0 is the club announcement row and index
      // 1 the regular row. The message list starts empty.
      super(PublicChatTabFragment.this.getActivity(),
          new int[] {R.layout.club_announcement_message, R.layout.chat_public_item},
          new Class[] {ClubAnnouncementChatCellViewHolder.class, ChatCellViewHolder.class},
          Lists.<Message>newArrayList());
    }

    @Override
    protected void bindView(int position, final Message message, View convertView, ViewGroup parent, ViewHolder vh) {
      super.bindView(position, message, convertView, parent, vh);
      // The holder casts rely on the base pairing each message class with the matching holder
      // class.
      if(message instanceof ClubAnnouncementMessage) {
        final ClubAnnouncementChatCellViewHolder cavh = (ClubAnnouncementChatCellViewHolder) vh;
        final ClubAnnouncementMessage clubAnnouncementMessage = (ClubAnnouncementMessage) message;
        int color = message.usernameRgb;
        // A colour of 0 counts as unset and falls back to the default username colour.
        if (color == 0) color = getDefaultUsernameColor(message);
        TextView clubNameText = ((TextView)convertView.findViewById(R.id.chat_item_date));
        // Age is current server time minus the message timestamp, shown fuzzy and upper-cased in
        // the date view.
        clubNameText.setText(Utility.formatFuzzyDuration(core.getCurrentServerTime() - message.timestamp).toUpperCase());
        // Unpacks 0xRRGGBB, e.g. 0x3366CC gives red 51, green 102, blue 204.
        cavh.chatUsername.setTextColor(Color.rgb((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF));
        // The listener is reset on every bind, so a recycled row always opens the profile for its
        // current message's group_id.
        convertView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            getBaseActivity().startActivity(GuildProfileCommonActivity.viewProfile(view.getContext(), clubAnnouncementMessage.group_id));
          }
        });
      }
      else {
        ChatCellViewHolder cvh = (ChatCellViewHolder) vh;
        // Only this exact username is relabelled; all other regular rows keep the base binding.
        if (message.username.equals("**UPDATE**")) {
          cvh.chatUsername.setText("[update]");
          cvh.chatUsername.setTextColor(ContextCompat.getColor(PublicChatTabFragment.this.getContext(), R.color.pure_red));
        }
      }
    }
  }

}
