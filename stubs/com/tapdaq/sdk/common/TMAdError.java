// Stand-in for the Tapdaq SDK's ad error: the error every video load reports.
package com.tapdaq.sdk.common;

public class TMAdError {
}
