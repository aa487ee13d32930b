/*
 * Deserializes a service result frame by hand: id, err and meth are copied when present, and res
 * is parsed into a class named from the meth value. HciServiceBase registers this adapter with its
 * Gson builder, so frames inside parsed results pass through here.
 */
package de.talnolor.hci;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import de.talnolor.hci.model.HCIServiceError;
import de.talnolor.hci.model.HCIServiceMethod;
import de.talnolor.hci.model.HCIServiceResult;
import de.talnolor.hci.model.HCIServiceResultFrame;

import java.lang.reflect.Type;

public class ServiceResultFrameAdapter implements JsonDeserializer {

	@Override
	public Object deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
		return deserializeFrame(json, typeOfT, context);
	}

	public HCIServiceResultFrame deserializeFrame(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
		HCIServiceResultFrame frame = new HCIServiceResultFrame();

		Class<?> resType;

		JsonElement id = json.getAsJsonObject().get("id");
		if (id != null) {
			frame.setId(id.getAsString());
		}

		JsonElement err = json.getAsJsonObject().get("err");
		if (err != null) {
			frame.setErr(HCIServiceError.fromValue(err.getAsString()));
		}

		JsonElement meth = json.getAsJsonObject().get("meth");
		if (meth != null) {
			frame.setMeth(HCIServiceMethod.fromValue(meth.getAsString()));
		}

		if (json.getAsJsonObject().has("meth")) {
			HCIServiceResult res;
			try {
				// The class is looked up in the target type's package, so a meth value of LocMatch
				// loads HCIServiceResult_LocMatch.
				resType = Class.forName(((Class<?>) typeOfT).getPackage().getName() + ".HCIServiceResult_"
						+ meth.getAsString());
				res = (HCIServiceResult) context.deserialize(json.getAsJsonObject().get("res"), resType);
			} catch (Exception e) {
				Log.e("HCIServiceResultFrameAdapter", e.getClass() + " on deserializing HCIServiceResult_" + meth.getAsString());
				res = null;
			}

			frame.setRes(res);
		}
		return frame;
	}
}
