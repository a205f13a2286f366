// Stand-in for the MoPub ad SDK, which is discontinued and not served: replaces the volley class its adapters probe for. It loads no ads.
package com.mopub.volley;

public class NetworkResponse {
}
