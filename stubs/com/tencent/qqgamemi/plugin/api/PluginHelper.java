// Stand-in for the helper that the host app hands a plug-in: it tells the host's version.
package com.tencent.qqgamemi.plugin.api;

public interface PluginHelper {
    int currentVersion();
}
