/*
 * Callback contract for changes in the unread message count.
 */
package ata.helpfish;

/**
 * Listener notified by {@link Helpfish} whenever the number of unread messages changes.
 */
public interface OnNewMessagesNumberChangedListener {
  void onNewMessagesNumberChanged(int newMessagesNumber);
}
