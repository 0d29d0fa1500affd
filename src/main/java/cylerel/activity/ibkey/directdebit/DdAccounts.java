package cylerel.activity.ibkey.directdebit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The accounts of a direct debit request, as the request's arguments carry them
 * ("ACCOUNT_LIST_INFO"): which list the request opens (1: the request itself can be shown at once,
 * 2: the screen waits for the login and shows it on resume).
 */
public final class DdAccounts {
    private DdAccounts() {
    }

    public static class AccountListInfo implements Parcelable {
        public final int listType;

        public AccountListInfo(int listType) {
            this.listType = listType;
        }

        protected AccountListInfo(Parcel in) {
            listType = in.readInt();
        }

        public int getListType() {
            return listType;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(listType);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<AccountListInfo> CREATOR = new Creator<AccountListInfo>() {
            @Override
            public AccountListInfo createFromParcel(Parcel in) {
                return new AccountListInfo(in);
            }

            @Override
            public AccountListInfo[] newArray(int size) {
                return new AccountListInfo[size];
            }
        };
    }
}
