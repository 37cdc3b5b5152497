/*
 * Holds the host and port a push connection targets, plus an optional line label set after
 * construction; the alias is set only through init, which the constructor calls with null.
 */
package com.iflytek.pushclient.connection;

/**
 * Connection配置类，包含host，port，alias，label属性
 */
public class ConnectionConfig {
    private final String tag;

    private String host;
    private int port;

    // 连接别名
    private String alias;

    // 线路标签
    private String label;

    /**
     * The label stays null until setLabel is called.
     */
    public ConnectionConfig(String host, int port) {

        tag = "ConnectionConfiguration";
        init(host, port, null);
    }

    private void init(String host, int port, String alias) {
        this.host = host;
        this.port = port;
        this.alias = alias;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public void setLabel(String label){
        this.label = label;
    }

    public String getLabel(){
        return label;
    }
}
