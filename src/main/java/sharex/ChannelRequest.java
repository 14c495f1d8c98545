/*
 * A call sent through the channel, as a Parcelable. writeToParcel writes the name, the method and
 * then the argument array, and CREATOR reads them back in that same order. The arguments must be
 * values Parcel.writeValue accepts. readArray resolves them with this class's class loader.
 */
package sharex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A call sent through the channel: the served name, the method signature and the encoded
 * arguments.
 */
public class ChannelRequest implements Parcelable {

    public final String name;
    public final String method;
    public final Object[] args;

    public ChannelRequest(String name, String method, Object[] args) {
        this.name = name;
        this.method = method;
        this.args = args;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(method);
        // writeArray writes each element with writeValue; a null array is written as length -1 and
        // read back as null.
        dest.writeArray(args);
    }

    public static final Parcelable.Creator<ChannelRequest> CREATOR = new Parcelable.Creator<ChannelRequest>() {
        @Override
        public ChannelRequest createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the two readString calls give name and
            // then method in the order they were written.
            return new ChannelRequest(source.readString(), source.readString(),
                    source.readArray(ChannelRequest.class.getClassLoader()));
        }

        @Override
        public ChannelRequest[] newArray(int size) {
            return new ChannelRequest[size];
        }
    };
}
