// Stand-in for the board's com.norletor.commonframework.app.model.App: an app the board's apps service installs or queries, by package name (travels in IAppsService parcels).
package com.norletor.commonframework.app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class App implements Parcelable {
    private final String packageName;

    public App(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<App> CREATOR = new Creator<App>() {
        @Override
        public App createFromParcel(Parcel source) {
            return new App(source.readString());
        }

        @Override
        public App[] newArray(int size) {
            return new App[size];
        }
    };
}
