// Stand-in for the Juphoon JC SDK type JCGroupMember (only carried in events and caches).
package com.juphoon.cloud;

public class JCGroupMember {
}
