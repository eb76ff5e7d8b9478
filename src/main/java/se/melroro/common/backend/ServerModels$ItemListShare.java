package se.melroro.common.backend;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ServerModels$ItemListShare implements Parcelable {
    public int itemListId;
    public String itemListName;
    public List<ServerModels$ItemListShareInfo> shareInfos;

    /**
     * Creates an empty shareInfos list, which the Parcel constructor depends on.
     */
    public ServerModels$ItemListShare() {
        shareInfos = new ArrayList<>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(itemListId);
        out.writeString(itemListName);
        out.writeTypedList(shareInfos);
    }

    public static final Parcelable.Creator<ServerModels$ItemListShare> CREATOR = new Parcelable.Creator<ServerModels$ItemListShare>() {
        public ServerModels$ItemListShare createFromParcel(Parcel in) {
            return new ServerModels$ItemListShare(in);
        }

        public ServerModels$ItemListShare[] newArray(int size) {
            return new ServerModels$ItemListShare[size];
        }
    };

    public ServerModels$ItemListShare(Parcel in) {
        // Must run first, because readTypedList fills the existing shareInfos list and needs it
        // non-null.
        this();

        // Reads in the same order writeToParcel writes: id, name, then share infos.
        itemListId = in.readInt();
        itemListName = in.readString();

        in.readTypedList(shareInfos, ServerModels$ItemListShareInfo.CREATOR);
    }
}
