package se.melroro.common.backend;

import android.os.Parcel;
import android.os.Parcelable;

public class ServerModels$ItemListShareInfo implements Parcelable {
    public ServerModels$ItemListShareStatus status;
    public int sharedWithLoginId;
    public String sharedWithName;
    public String linkId;
    public boolean isOwner;
    public boolean sharedWithIsOwner;

    /**
     * Read order must match writeToParcel exactly, field for field.
     */
    public ServerModels$ItemListShareInfo(Parcel p) {
        // Decodes the enum by ordinal, so reordering ServerModels$ItemListShareStatus changes what
        // a parcel decodes to.
        status = ServerModels$ItemListShareStatus.values()[p.readInt()];
        sharedWithLoginId = p.readInt();
        sharedWithName = p.readString();
        linkId = p.readString();
        // Booleans travel as ints, with 1 for true; any other value reads as false.
        isOwner = p.readInt() == 1;
        sharedWithIsOwner = p.readInt() == 1;
    }

    public ServerModels$ItemListShareInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // status must be non-null here, or ordinal() throws a NullPointerException.
        out.writeInt(status.ordinal());
        out.writeInt(sharedWithLoginId);
        out.writeString(sharedWithName);
        out.writeString(linkId);
        out.writeInt(isOwner ? 1 : 0);
        out.writeInt(sharedWithIsOwner ? 1 : 0);
    }

    public static final Parcelable.Creator<ServerModels$ItemListShareInfo> CREATOR = new Parcelable.Creator<ServerModels$ItemListShareInfo>() {
        public ServerModels$ItemListShareInfo createFromParcel(Parcel in) {
            return new ServerModels$ItemListShareInfo(in);
        }

        public ServerModels$ItemListShareInfo[] newArray(int size) {
            return new ServerModels$ItemListShareInfo[size];
        }
    };
}
