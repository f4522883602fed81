/*
 * A mutable value object holding an entitlement type and two expiry date strings, which can move
 * between processes as a Parcelable. writeToParcel and the Parcel constructor must agree on the
 * order of the three strings. CREATOR exposes that constructor to readers such as the listener
 * Stub. equals and hashCode cover all three fields, so an instance built with setters equals one
 * read back from a parcel with the same data.
 */
package com.norletor.userservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * The signed-in user's entitlement as served to other apps through IUserService. It is also saved
 * with Gson, so the field names are part of the stored form. Dates are UTC strings.
 */
public class UserEntitlement implements Parcelable {
    /**
     * Starts at NONE, so a fresh instance reads as having no entitlement. The setter still accepts
     * null.
     */
    private EntitlementType entitlementType = EntitlementType.NONE;
    private String expiryDate;
    private String serverExpiryDate;

    public UserEntitlement() {
    }

    protected UserEntitlement(Parcel in) {
        // Read in the order writeToParcel writes.
        String type = in.readString();
        // The type travels as its enum name. A null name becomes NONE, so a type written as null
        // comes back as NONE rather than null. A name with no matching constant makes valueOf
        // throw IllegalArgumentException.
        entitlementType = type != null ? EntitlementType.valueOf(type) : EntitlementType.NONE;
        expiryDate = in.readString();
        serverExpiryDate = in.readString();
    }

    public EntitlementType getEntitlementType() {
        return entitlementType;
    }

    public void setEntitlementType(EntitlementType entitlementType) {
        this.entitlementType = entitlementType;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getServerExpiryDate() {
        return serverExpiryDate;
    }

    public void setServerExpiryDate(String serverExpiryDate) {
        this.serverExpiryDate = serverExpiryDate;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writing name() rather than the ordinal means the parcel does not depend on the order of
        // the constants, but renaming a constant breaks reading.
        dest.writeString(entitlementType != null ? entitlementType.name() : null);
        dest.writeString(expiryDate);
        dest.writeString(serverExpiryDate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserEntitlement> CREATOR = new Creator<UserEntitlement>() {
        @Override
        public UserEntitlement createFromParcel(Parcel in) {
            return new UserEntitlement(in);
        }

        @Override
        public UserEntitlement[] newArray(int size) {
            return new UserEntitlement[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UserEntitlement)) return false;
        UserEntitlement that = (UserEntitlement) o;
        // Enum constants are singletons, so == is enough for the type. Objects.equals counts two
        // null dates as equal.
        return entitlementType == that.entitlementType
                && Objects.equals(expiryDate, that.expiryDate)
                && Objects.equals(serverExpiryDate, that.serverExpiryDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entitlementType, expiryDate, serverExpiryDate);
    }

    @Override
    public String toString() {
        return "UserEntitlement{entitlementType=" + entitlementType + ", expiryDate=" + expiryDate
                + ", serverExpiryDate=" + serverExpiryDate + "}";
    }
}
