// Stand-in for the Fyber SDK's request error: never reported, as requests answer no ad instead.
package com.fyber.requesters;

public class RequestError {
}
