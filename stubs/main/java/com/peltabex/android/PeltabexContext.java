// Stand-in for the marketing service's context (its SDK is not served): it holds nothing.
package com.peltabex.android;

public class PeltabexContext {
}
