// Stand-in for the uni-app host SDK's module base class: the host creates a module and hands it its instance.
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
    protected UniSDKInstance mUniSDKInstance;

    public void setUniSDKInstance(UniSDKInstance instance) {
        mUniSDKInstance = instance;
    }
}
