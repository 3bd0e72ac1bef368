/*
 * Maps each error to a string resource named by its id. The text is resolved once when the enum is
 * initialized and is formatted with arguments on each getMessage or plainMessage call.
 */
package ata.core.util;

import android.content.Context;

import ata.core.ATAApplication;

public enum ErrorMessage {
  ABORT_RETRY("error_abort_retry"),
  BACKGROUND_ARGUMENTS("error_background_arguments"),
  CACHE("error_cache"),
  CONNECTION("error_connection"),
  COULDNT_LOAD("error_couldnt_load"),
  COULDNT_UPDATE("error_couldnt_update"),
  INTERNAL("error_internal"),
  INVALID_HOOK_RESPONSE("error_invalid_hook_response"),
  INVALID_RESPONSE("error_invalid_response"),
  JSON_CONVERSION("error_json_conversion"),
  LOAD_GAME_SESSION("error_load_game_session"),
  LOGIN_RETRY("error_login_retry"),
  MODEL_CREATION("error_model_creation"),
  MODEL_INSTANCE_CREATION("error_model_instance_creation"),
  NO_INTERNET("error_no_internet"),
  NOT_FOUND("error_not_found"),
  PARSE("error_parse_response"),
  TECH_TREE_CACHE_WRITE("error_tech_tree_cache_write"),
  TECH_TREE_LOAD("error_tech_tree_load"),
  TECH_TREE_NOT_FOUND("error_tech_tree_not_found"),
  TECH_TREE_READ("error_read_tech_tree"),
  UNKNOWN("error_unknown");

  private final String messageId;
  private final String message;

  /**
   * Runs for every constant on first use of the enum, so ATAApplication.sharedApplication must
   * already be set. A missing resource leaves the raw id, such as error_cache, as the message
   * text.
   */
  ErrorMessage(String messageId) {
    this.messageId = messageId;
    Context app = ATAApplication.sharedApplication;
    int id = app.getResources().getIdentifier(messageId, "string", app.getPackageName());
    if (id != 0) {
      message = app.getResources().getString(id);
    } else {
      message = messageId;
    }
  }

  public CharSequence getMessage(Object... args) {
    return Formatting.plainFormattedString(this.message, args);
  }

  /**
   * Formats the same way as getMessage but is declared to return String.
   */
  public String plainMessage(Object... args) {
    return Formatting.plainFormattedString(this.message, args);
  }
}
