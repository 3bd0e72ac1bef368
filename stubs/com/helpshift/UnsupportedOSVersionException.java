// Stand-in for the Helpshift SDK's install error.
package com.helpshift;

public class UnsupportedOSVersionException extends Exception {
}
