// Stand-in for the board's com.norletor.commonframework.app.model.AppInfo: an app's package name and state as IAppCallback reports them (travels in parcels).
package com.norletor.commonframework.app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AppInfo implements Parcelable {
    private final String packageName;
    private final int state;

    public AppInfo(String packageName, int state) {
        this.packageName = packageName;
        this.state = state;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeInt(state);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel source) {
            return new AppInfo(source.readString(), source.readInt());
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };
}
