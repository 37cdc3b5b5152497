package com.iflytek.pushclient.connection;

public interface ConnectionListener {

    /*
     * 回调接口，当连接出错被关闭的时候，会调用这个方法
     * 
     * @param e 异常对象
     * @param code 错误码
     * @param des 错误描述
     */
    public void onError(Exception e, int code, String des);
    
    /*
     * 回调接口，当连接异常的时候将会被调用
     * 
     * @param e 异常对象
     * */
    public void onException(Exception e);
    

    /**
     * PacketReader.close skips this callback once onError has already marked the reader closed.
     */
    public void onClosed();

    public void onMessage(String message);
    
    
}
