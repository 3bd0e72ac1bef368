/*
 * Serializable data classes for a ticket and its messages, as decoded from the backend and passed
 * between the service and its receivers.
 */
package ata.helpfish.data.model;

import java.io.Serializable;
import java.util.List;

/**
 * A support ticket as the backend sends it: its id and status with its messages.
 */
public class Ticket implements Serializable {
  /**
   * Also used as the ticket row's _ID in the local provider.
   */
  public long id;
  public int status;
  public List<Message> messages;

  @Override public String toString() {
    return "Ticket{id=" + id + ", status=" + status + "}";
  }

  /**
   * One message of a ticket. {@code type} 1 is written by the user, 3 is a system message, any
   * other by support; {@code timestamp} is in milliseconds.
   */
  public static class Message implements Serializable {
    /**
     * Backend id; HelpfishService skips a message whose id is already stored for its ticket.
     */
    public long id;
    public long timestamp;
    public int status;
    public int type;
    public String content;
  }
}
