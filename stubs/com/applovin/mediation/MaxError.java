// Stand-in for the AppLovin SDK's MaxError: the error every load and display reports.
package com.applovin.mediation;

/**
 * Has no code or message, unlike AppLovin's MaxError.
 */
public class MaxError {
}
