/*
 * Sorts the active network into unknown, mobile or Wi-Fi, and toString gives each kind's lowercase
 * name.
 */
package com.solvilia.dpstips.native_.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public enum NetworkType
{
    UNKNOWN("unknown"), 
    MOBILE("mobile"), 
    WIFI("wifi");
    
    NetworkType(String jsName) {
        this._jsName = jsName;
    }
    
    @Override
    public String toString() {
        return this._jsName;
    }
    
    /**
     * Null info, meaning no active network, gives UNKNOWN. All mobile sub-types give MOBILE, and
     * WiMAX counts as WIFI. Any other type, such as Ethernet or Bluetooth, falls to UNKNOWN.
     */
    public static NetworkType getNetworkType(NetworkInfo activeNetworkInfo) {
        NetworkType networkType = null;
        if (activeNetworkInfo == null) {
            networkType = NetworkType.UNKNOWN;
        }
        else {
            switch (activeNetworkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL: {
                    networkType = NetworkType.MOBILE;
                    break;
                }
                
                case ConnectivityManager.TYPE_WIMAX:
                case ConnectivityManager.TYPE_WIFI: {
                    networkType = NetworkType.WIFI;
                    break;
                }
                
                default: {
                    networkType = NetworkType.UNKNOWN;
                    break;
                }
            }
        }
        
        return networkType;
    }
    
    /**
     * Package-private and not final, so code in this package can change the name that toString
     * returns.
     */
    String _jsName;
}
