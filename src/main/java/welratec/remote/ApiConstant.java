/*
 * String constants shared with the Retrofit layer: the result status words, the service path, the
 * form key that names the server operation, and the operation names passed under that key.
 */
package welratec.remote;

public class ApiConstant {

    /**
     * Status words as literal strings; they are case-sensitive if compared with equals.
     */
    public static final String SUCCESS = "SUCCESS";
    public static final String FAIL = "FAIL";

    public static final String MOBILE_SERVICES = "mobileservice";

    /**
     * Form field name whose value picks the server operation. VtsService.doLogin uses this
     * constant, while its other methods spell "method" directly, which produces the same key.
     */
    public static final String METHOD = "method";


    /**
     * The server receives the value, not the constant's name. For example, MTHD_SENDOTP sends
     * doSchoolParentLogin.
     */
    public static final String MTHD_SENDOTP = "doSchoolParentLogin";
    public static final String MTHD_SETSTREAMINGSTATUS = "setStreamingStatus";
    public static final String MTHD_GETRFIDSTATUS = "getRFIDStatus";
    public static final String MTHD_GETVIDEOHISTORYFILELIST = "getVideoHistoryFileList";
    public static final String MTHD_GETCAMERAFILELIST = "getCameraFileList";
    public static final String MTHD_DOLOGIN = "schoolParentRegister";
    public static final String MTHD_NOTIFICATION = "getAlertReportSchool";
    public static final String MTHD_GETACTIVATIONSTATUS = "getToConnectStatus";
    /**
     * The same operation name also appears as a query parameter in
     * VtsService.getImageGalleryChannelWise.
     */
    public static final String MTHD_GETVEHICLEIMAGE = "getVehicleImage";

    /**
     * Further operation names, passed under the method key just like the MTHD_ values.
     */
    public static final String GET_SCHOOLLIVETRACKING = "getSchoolLiveTracking";
    public static final String GET_SCHOOLLIVETRACKINGINITDATA = "getSchoolLiveTrackingInitData";
    public static final String GET_IMAGEGALLERYDATA = "getImageGalleryData";

    public static final String GET_SCHOOLBUSINFO = "getSchoolBusInfo";
    public static final String GET_BUSANDSTUDENTSTATUS = "getBusAndStudentStatus";
    public static final String GET_STUDENTALLOCATEDTRIP = "getStudentAllocatedTrip";
    public static final String ALLOCATESTUDENTTRIPPOINT = "allocateStudentTripPoint";
    public static final String GET_STUDENTFROMPARENT = "getStudentFromParent";
    public static final String GET_SCHOOLLIVETRACKINGPOSITION = "getSchoolLiveTrackingPosition";
    public static final String GET_STUDENTTRIPPOINTDETAILS = "getStudentTripPointDetails";
    public static final String MTHD_GETTRIPSCHEDULEDATA = "getTripScheduleData";
    public static final String MTHD_GETSTATUSTIMELINE = "getStatusTimeline";
    public static final String MTHD_GETPARENTLANGUAGAE = "getParentLanguage";


}
