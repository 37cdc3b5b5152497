/*
 * Holds the root JsonNode; getRoot is null until createRoot runs, and a second createRoot replaces
 * the whole tree.
 */
package com.iflytek.pushclient.json;

/**
 * XmlParser的解析结果，持有根元素
 */
public class XmlDocument {

    private JsonNode root;

    public void createRoot(String name) {
        root = new JsonNode(name);
    }

    public JsonNode getRoot() {
        return root;
    }
}
