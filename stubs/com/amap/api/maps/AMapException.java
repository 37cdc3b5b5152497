// Stand-in for AMap (Gaode) SDK: the map SDK's checked error (offline maps).
package com.amap.api.maps;

public class AMapException extends Exception {
    public AMapException(String message) {
        super(message);
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
