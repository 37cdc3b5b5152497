// Stand-in for the Juphoon JC SDK type JCStorageItem (only carried in events and caches).
package com.juphoon.cloud;

public class JCStorageItem {
}
