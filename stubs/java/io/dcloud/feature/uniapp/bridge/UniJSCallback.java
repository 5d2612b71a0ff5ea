// Stand-in for the uni-app SDK (not served): the callback through which a module answers the page.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
