package ata.squid.common.chat;

import ata.squid.common.BaseActivity;

/**
 * The public chat (world, guild and ally tabs). Its content comes with the chat area.
 */
public abstract class PublicChatCommonActivity extends BaseActivity {
}
