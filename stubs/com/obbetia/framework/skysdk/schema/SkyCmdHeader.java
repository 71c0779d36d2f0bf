/* Stand-in for the TV platform SDK's command header: only the sender's transport id that the broker reads. */
package com.obbetia.framework.skysdk.schema;

import android.os.Parcel;
import android.os.Parcelable;

public class SkyCmdHeader implements Parcelable {
	private final String sourceId;

	public SkyCmdHeader(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getSourceId() {
		return sourceId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(sourceId);
	}

	public static final Creator<SkyCmdHeader> CREATOR = new Creator<SkyCmdHeader>() {
		@Override
		public SkyCmdHeader createFromParcel(Parcel source) {
			return new SkyCmdHeader(source.readString());
		}

		@Override
		public SkyCmdHeader[] newArray(int size) {
			return new SkyCmdHeader[size];
		}
	};
}
