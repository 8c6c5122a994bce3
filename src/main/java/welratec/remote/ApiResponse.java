package welratec.remote;

import com.google.gson.annotations.SerializedName;

/**
 * The envelope of every "mobileservice" reply: result is "SUCCESS" or "FAIL", data holds the
 * payload, message the server's text and lngMessage the same text in the user's language
 * (lngCode).
 */
public class ApiResponse<T> {

    @SerializedName("result")
    public String result;

    @SerializedName("data")
    private T data;

    @SerializedName("message")
    private String message;

    @SerializedName("lngCode")
    public String lngCode;

    @SerializedName("lngMessage")
    public String lngMessage;

    /**
     * A FAIL reply with no data, standing in for a call that failed before any reply arrived.
     */
    public static <T> ApiResponse<T> getErrorApi() {
        ApiResponse<T> response = new ApiResponse<>();
        response.result = ApiConstant.FAIL;
        return response;
    }

    public boolean isSuccess() {
        return ApiConstant.SUCCESS.equals(result);
    }

    public String getResult() {
        return result;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ApiResponse{result=" + result + ", message=" + message + ", data=" + data + "}";
    }
}
