/*
 * Turns on crash reporting for the app: the annotation configures ACRA to show a toast, then send
 * each report as JSON by HTTP PUT with basic authentication.
 */
package ru.jalbelor;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

import ru.jalbelor.mcisphone.R;

@ReportsCrashes(
        mode = ReportingInteractionMode.TOAST,
        reportType = HttpSender.Type.JSON,
        httpMethod = HttpSender.Method.PUT,
        resToastText = R.string.cis_error_notify,
        formUri = "http://reports.example:5984/acra-mcis/_design/acra-storage/_update/report",
        formUriBasicAuthLogin = "REPORT_LOGIN",
        formUriBasicAuthPassword = "REPORT_PASSWORD")
public class MCISApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Android calls this once per process, before any activity is created.
        ACRA.init(this);
    }
}
