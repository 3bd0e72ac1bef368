// Stand-in for the Helpshift SDK's authentication failure reason: never reported, as no user is checked.
package com.helpshift;

public enum HelpshiftAuthenticationFailureReason {
}
