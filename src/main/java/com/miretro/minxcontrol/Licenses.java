package com.miretro.minxcontrol;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The licences of the libraries this app is built with, read from the string resources: each pair
 * holds a licence text and the projects under it.
 */
public class Licenses {

    public static ArrayList<Pair<String, ArrayList<String>>> getLicenses(Context context) {
        ArrayList<Pair<String, ArrayList<String>>> licenses = new ArrayList<Pair<String, ArrayList<String>>>();
        licenses.add(new Pair<String, ArrayList<String>>(context.getString(R.string.apache_license),
                new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.apache_projects)))));
        return licenses;
    }
}
