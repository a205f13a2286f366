/*
 * Exposes two empty public static arrays, one of names and one of counts.
 */
package com.talbeza.android.sh_naruto.common;

public class CombinedDelivery {


    public final static String[] deliveryNames = new String[]{};


    public final static int[] deliveryCounts = new int[]{};


}
