/*
 * Shows developers an alert with a message and the top three stack frames of an error, with Ignore
 * and Throw buttons. Throw rethrows the error from the click handler through UncheckedThrow,
 * without any checked-exception declaration.
 */
package ata.core.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import ata.core.clients.RemoteClient;

public class DebugInstrumentation {

  /**
   * Shows an alert dialog with the error and provided developer-friendly message.
   */
  public static void showDebugDialog(CharSequence debugInfo, Throwable cause, Context context) {
    String message = debugInfo.toString();

    StackTraceElement[] trace;
    if (cause != null) {
      // Unwraps nested FriendlyExceptions down to the first cause of another type, stopping at the
      // innermost FriendlyException when it has no cause.
      while (cause instanceof RemoteClient.FriendlyException) {
        Throwable parentCause = cause.getCause();
        if (parentCause != null) {
          cause = parentCause;
        } else {
          break;
        }
      }
      trace = cause.getStackTrace();
    } else {
      // With no cause, a new exception captures the current call stack, so the dialog still shows
      // where it was called from.
      ContrivedDebugException contrivedException = new ContrivedDebugException();
      trace = contrivedException.getStackTrace();
      // Eliminate this method from the stack trace.
      if (trace.length > 1) {
        StackTraceElement[] cleanedTrace = new StackTraceElement[trace.length - 1];
        for (int i = 1; i < trace.length; ++i) {
          cleanedTrace[i - 1] = trace[i];
        }
        trace = cleanedTrace;
      }
      cause = contrivedException;
    }

    if (trace.length > 0) {
      message += "\n" + cause.getClass().getSimpleName() + " at";
      // A five-frame trace prints frames 0 to 2; a one-frame trace prints just that frame.
      for (int i = 0; i < Math.min(3, trace.length); ++i) {
        // Only show first 3 lines of stack trace.
        message += "\n>" + trace[i];
      }
    } else {
      // An empty trace falls back to the throwable's toString.
      message += "\n" + cause;
    }
    final Throwable finalCause = cause;
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        UncheckedThrow.throwUnchecked(finalCause);
      }
    };
    new AlertDialog.Builder(context)
        .setMessage(message)
        .setNegativeButton("Ignore", null)
        .setPositiveButton("Throw", listener)
        .create()
        .show();
  }

  public static void showFailureDialog(RemoteClient.Failure failure, Context context) {
    // A null failure gives "Unknown error." with a null cause, which takes the captured-stack
    // path.
    showDebugDialog(failure != null ? failure.friendlyMessage : "Unknown error.",
        failure != null ? failure.reason : null, context);
  }

  /**
   * A stupid trick to allow dialogs to throw exceptions on click without needing to declare that they throw
   * exceptions.
   */
  public static final class UncheckedThrow {

    private UncheckedThrow() {
    }

    @SuppressWarnings("unchecked")
    private static <T extends Exception> void punchIt(Throwable t) throws T {
      throw (T) t;
    }

    public static void throwUnchecked(final Throwable ex) {
      punchIt(ex);
    }
  }

  private static class ContrivedDebugException extends Exception {
    private static final long serialVersionUID = 1L;
  }
}
