package welratec.remote;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of the registration call (doLogin): the same envelope as ApiResponse with the payload
 * kept as a plain JsonObject.
 */
public class ApiResult {

    @SerializedName("result")
    public String result;

    @SerializedName("data")
    public JsonObject data;

    @SerializedName("message")
    public String message;

    @SerializedName("lngCode")
    public String lngCode;

    @SerializedName("lngMessage")
    public String lngMessage;
}
