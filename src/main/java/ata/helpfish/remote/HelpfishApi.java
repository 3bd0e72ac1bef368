package ata.helpfish.remote;

import ata.helpfish.data.model.Ticket;

import java.util.List;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import rx.Observable;

/**
 * Helpfish backend. Every call carries the session and product-user-id headers that
 * {@link ata.helpfish.Helpfish#init} adds, so the backend knows whose tickets are meant.
 */
public interface HelpfishApi {
  /**
   * All tickets of the user, each with its messages.
   */
  @GET("tickets")
  Observable<List<Ticket>> getTickets();

  /**
   * Opens a ticket whose first message is {@code message}; answers the new ticket with that
   * message.
   */
  @FormUrlEncoded
  @POST("tickets")
  Observable<Ticket> createTicket(@Field("message") String message);
}
