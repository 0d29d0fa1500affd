/*
 * Holds one combo leg, a contract and a position, and carries it two ways: as a JSON object with
 * the keys CND and POS for an order, or through an Android Parcel.
 */
package combo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import app.contract.ConidExchange;

public class ComboLeg implements Parcelable {
	public final ConidExchange contract;
	public final double position;

	public ConidExchange getContract() {
		return contract;
	}

	public double getPosition() {
		return position;
	}

	public ComboLeg(ConidExchange contract, double position) {
		this.contract = contract;
		this.position = position;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject o = new JSONObject();
		o.put("CND", contract.getConidEx());
		o.put("POS", position);
		return o;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The string is written before the double, and CREATOR reads them back in that same order,
		// so both sides must change together or the fields would be read into the wrong types.
		dest.writeString(contract.getConidEx());
		dest.writeDouble(position);
	}


	public static final Creator<ComboLeg> CREATOR = new Creator<ComboLeg>() {
		@Override
		public ComboLeg createFromParcel(Parcel source) {
			return new ComboLeg(new ConidExchange(source.readString()), source.readDouble());
		}

		@Override
		public ComboLeg[] newArray(int size) {
			return new ComboLeg[size];
		}
	};
}
