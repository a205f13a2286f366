// Stand-in for the AppsFlyer SDK's event parameter names (none of them is used).
package com.appsflyer;

public interface AFInAppEventParameterName {
}
