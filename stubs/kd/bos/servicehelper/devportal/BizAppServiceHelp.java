// Stand-in of the kd.bos platform: app lookups (an app's id is its number).
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {

    public static String getAppIdByAppNumber(String appNumber) {
        return appNumber;
    }
}
