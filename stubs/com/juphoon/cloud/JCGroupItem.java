// Stand-in for the Juphoon JC SDK type JCGroupItem (only carried in events and caches).
package com.juphoon.cloud;

public class JCGroupItem {
}
