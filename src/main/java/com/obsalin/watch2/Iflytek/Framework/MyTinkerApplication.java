/*
 * Boots the app through Tinker, which loads WatchApplication as its delegate via TinkerLoader,
 * with load verification off.
 */
package com.obsalin.watch2.Iflytek.Framework;

import com.tencent.tinker.loader.app.TinkerApplication;

public class MyTinkerApplication extends TinkerApplication {
    public MyTinkerApplication() {
        super(7,
                "com.obsalin.watch2.Iflytek.Framework.WatchApplication",
                "com.tencent.tinker.loader.TinkerLoader", false);
    }
}
