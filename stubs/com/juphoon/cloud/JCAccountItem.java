// Stand-in for the Juphoon JC SDK type JCAccountItem (only carried in events and caches).
package com.juphoon.cloud;

public class JCAccountItem {
}
