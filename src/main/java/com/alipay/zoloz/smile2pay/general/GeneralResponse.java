/*
 * Holds the outcome of a general flow (a success flag, a sub-code, a sub-message and a map of
 * extra values) and carries it across processes as a Parcelable. writeToParcel and readFromParcel
 * must keep the same field order (flag as int, sub-code, sub-message, map), because the Parcel
 * holds no field names.
 */
package com.alipay.zoloz.smile2pay.general;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class GeneralResponse implements Parcelable {

    /**
     * Final and filled only through putAll, so the caller's map is never held; getExtInfo()
     * returns this live map, so callers can change its contents.
     */
    private final Map<String, Object> mExtInfo = new HashMap<>();
    private boolean mIsSuccess;
    private String mSubCode;
    private String mSubMsg;

    public GeneralResponse() {
    }

    public GeneralResponse(boolean isSuccess, String subCode, String subMsg, Map<String, Object> extInfo) {
        mIsSuccess = isSuccess;
        mSubCode = subCode;
        mSubMsg = subMsg;
        if (extInfo != null && !extInfo.isEmpty()) {
            mExtInfo.putAll(extInfo);
        }
    }

    public GeneralResponse(Parcel in) {
        readFromParcel(in);
    }

    public Map<String, Object> getExtInfo() {
        return mExtInfo;
    }

    public String getSubCode() {
        return mSubCode;
    }

    public String getSubMsg() {
        return mSubMsg;
    }

    public boolean isSuccess() {
        return mIsSuccess;
    }

    @Override
    public String toString() {
        return "Smile2PayResponse{" +
                "isSuccess=" + mIsSuccess +
                "', subCode='" + mSubCode + '\'' +
                ", subMsg='" + mSubMsg + '\'' +
                ", extInfo=" + mExtInfo +
                '}';
    }

    public final void readFromParcel(Parcel in) {
        // The flag travels as 1 or 0; any int other than 1 reads back as false.
        mIsSuccess = (in.readInt() == 1);
        mSubCode = in.readString();
        mSubMsg = in.readString();
        // readMap adds entries into the existing map rather than replacing it, so reading into a
        // used instance merges old and new entries.
        in.readMap(mExtInfo, GeneralResponse.class.getClassLoader());
    }

    public static final Creator<GeneralResponse> CREATOR = new Creator<GeneralResponse>() {
        @Override
        public GeneralResponse createFromParcel(Parcel in) {
            return new GeneralResponse(in);
        }

        @Override
        public GeneralResponse[] newArray(int size) {
            return new GeneralResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mIsSuccess ? 1 : 0);
        dest.writeString(mSubCode);
        dest.writeString(mSubMsg);
        dest.writeMap(mExtInfo);
    }
}
