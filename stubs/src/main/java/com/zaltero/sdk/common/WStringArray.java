/*
 * Stand-in for the native engine's string array.
 */
package com.zaltero.sdk.common;

import java.util.ArrayList;

public class WStringArray extends ArrayList<String> {
}
