/*
 * Tree node for a parsed XML element. Nodes are built top-down: addChild creates the child,
 * attaches it in document order and returns it so the parser can fill in its text and attributes
 * next. text stays null until setText is called.
 */
package com.iflytek.pushclient.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 解析后的XML元素：名称、文本、属性和子元素
 */
public class JsonNode {

    private final String name;
    private String text;
    /**
     * Attribute names are unique; setting one again replaces its value.
     */
    private final Map<String, String> attributes = new HashMap<String, String>();
    private final List<JsonNode> children = new ArrayList<JsonNode>();

    public JsonNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    /**
     * 添加并返回一个名为name的子元素
     */
    public JsonNode addChild(String name) {
        JsonNode child = new JsonNode(name);
        children.add(child);
        return child;
    }

    /**
     * 名为name的子元素，按文档顺序；没有时为空列表
     */
    public List<JsonNode> getChildren(String name) {
        // Returns a new list each call, so callers can modify it without changing the tree.
        List<JsonNode> result = new ArrayList<JsonNode>();
        for (JsonNode child : children) {
            // The match is exact and case-sensitive; a null argument matches nothing.
            if (child.name.equals(name)) {
                result.add(child);
            }
        }
        return result;
    }
}
