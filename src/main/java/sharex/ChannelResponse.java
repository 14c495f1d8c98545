/*
 * Answer to a ChannelRequest, as a Parcelable. The result is written with writeValue and the error
 * with writeSerializable, and CREATOR reads them back in that order. A null error is written as
 * null and read back as null.
 */
package sharex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The answer to a ChannelRequest: the encoded result, or the error the call raised.
 */
public class ChannelResponse implements Parcelable {

    public final Object result;
    public final Throwable error;

    public ChannelResponse(Object result, Throwable error) {
        this.result = result;
        this.error = error;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(result);
        // writeSerializable serializes the whole throwable, including its cause chain, and throws
        // if any part of it cannot be serialized.
        dest.writeSerializable(error);
    }

    public static final Parcelable.Creator<ChannelResponse> CREATOR = new Parcelable.Creator<ChannelResponse>() {
        @Override
        public ChannelResponse createFromParcel(Parcel source) {
            Object result = source.readValue(ChannelResponse.class.getClassLoader());
            return new ChannelResponse(result, (Throwable) source.readSerializable());
        }

        @Override
        public ChannelResponse[] newArray(int size) {
            return new ChannelResponse[size];
        }
    };
}
