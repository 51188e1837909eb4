// Stand-in for the JPush push-service SDK (not served by any registry; its server can't be had).
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    void gotResult(int responseCode, String alias, Set<String> tags);
}
