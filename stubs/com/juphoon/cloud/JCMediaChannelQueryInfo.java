// Stand-in for the Juphoon JC SDK type JCMediaChannelQueryInfo (only carried in events and caches).
package com.juphoon.cloud;

public class JCMediaChannelQueryInfo {
}
