package ata.squid.common.chat;

import ata.squid.common.BaseActivity;

/**
 * The public chat by chat channel, opened when chat channels are on. Its content comes with the chat area.
 */
public abstract class PublicChatChannelCommonActivity extends BaseActivity {
}
