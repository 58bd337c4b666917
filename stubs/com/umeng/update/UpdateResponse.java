/*
 * Stand-in for the app update service's answer; there is no update server, so it holds nothing.
 */
package com.umeng.update;

public class UpdateResponse {
}
