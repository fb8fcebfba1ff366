/*
 * Wraps the remote service's HTTP endpoints for the app. Each public method builds a URL from the
 * base address returned by the application object plus a fixed path and query string. Most calls
 * then go through one shared HttpObjectServices helper, which returns typed objects, an object
 * iterator or a raw reply string. The methods that submit data treat any trimmed reply other than
 * SUCCESS as failure and throw. Image download and multipart upload skip the helper and drive
 * URLConnection directly.
 */
package com.dalrator.trafikterkep;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.dalrator.trafikterkep.entity.Correction;
import com.dalrator.trafikterkep.entity.Rating;
import com.dalrator.trafikterkep.entity.RatingAvg;
import com.dalrator.trafikterkep.entity.RatingStatistics;
import com.dalrator.trafikterkep.entity.ServiceConfig;
import com.dalrator.trafikterkep.entity.Toba;
import com.dalrator.trafikterkep.util.AppInfo;
import com.dalrator.trafikterkep.util.HttpObjectServices;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HttpServices {
    /**
     * Cast to the app's own App type in the constructor, so passing any other Application subclass
     * fails there with a ClassCastException.
     */
    private App app;
    private HttpObjectServices http = null;

    public HttpServices(Application app) {
        this.app = (App) app;

        // One helper instance serves every request made through this object, so message setters
        // called on it by any method act on the same object.
        http = new HttpObjectServices("", "", "", null, app);

        // sendErrorReport calls these same setters again before it posts, passing a different
        // default message.
        http.setDefaultErrMessage("sync error");
        http.setNetErrMessage("network I/O error");
        http.setNoNetErrMessage("no network");
        http.setErrMessages(null);
    }

    /**
     * Reads a configuration URL from the string resources, fetches a ServiceConfig from it and
     * returns its url field. Any failure is caught and printed and gives an empty string,
     * including a null config that throws at config.url, so callers never see an exception.
     */
    public String getServiceUrl() {
        try {
            String urlServiceUrl = app.getResources().getString(R.string.service_link_url);
            ServiceConfig config = (ServiceConfig) http.getObject(urlServiceUrl, ServiceConfig.class);
            return config.url;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Asks for toba records relative to timestamp and sends the installed versionCode along with
     * it. The helper's iterator over Toba objects is returned as is.
     */
    public HttpObjectServices.ObjectIterator trafikSync(int timestamp) throws Exception {
        int vercode;
        try {
            PackageInfo packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            vercode = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            // If the package info cannot be read, a fixed version code is sent instead, so the
            // sync request is still made.
            vercode = 5;
        }

        String url = app.getServiceUrl() + "/api/tobas.php?timestamp=" + timestamp + "&vercode=" + vercode;

        return http.getObjectStream(url, Toba.class);
    }

    public RatingStatistics getRatingStatistics(int tobaId) throws Exception {
        String url = app.getServiceUrl() + "/api/ratings.php?operation=statistics&toba_id=" + tobaId;

        RatingStatistics ret = (RatingStatistics) http.getObject(url, RatingStatistics.class);

        return ret;
    }

    /**
     * Optional query parameters are appended only when positive or true. For example, limit 20,
     * offset 0 and filter true add &limit=20&filter_empty_comment=true, and no offset.
     */
    public List<Rating> getRatings(int toba_id, String device_id, int limit, int offset, boolean filter_empty_comment) throws Exception {
        String url = app.getServiceUrl() + "/api/ratings.php?operation=get_ratings&toba_id=" + toba_id;
        if (limit > 0) url += "&limit=" + limit;
        if (offset > 0) url += "&offset=" + offset;
        if (filter_empty_comment) url += "&filter_empty_comment=true";

        Map<String, String> params = null;
        // A device id switches the request from GET to POST and passes the id in a parameter map
        // instead of the URL. A null id sends a plain GET.
        if (device_id != null) {
            params = new TreeMap<String, String>();
            params.put("device_id", device_id);
        }

        Rating[] ret = null;

        if (params == null) ret = (Rating[]) http.getObject(url, Rating[].class); else
            ret = (Rating[]) http.postObject(url, params, Rating[].class);

        // Arrays.asList returns a fixed-size list backed by the array, so callers cannot add or
        // remove elements. A null array makes it throw a NullPointerException.
        List<Rating> list = Arrays.asList(ret);

        return list;
    }

    /**
     * Trailing whitespace or a newline after SUCCESS is accepted because of the trim. Any other
     * body, such as an error text, raises an exception.
     */
    public void rate(Rating rating) throws Exception {
        String url = app.getServiceUrl() + "/api/ratings.php?operation=rate";

        String ret = http.postObject(url, rating);
        ret = ret.trim();

        if (!ret.equals("SUCCESS"))
            throw new Exception("Bad response");
    }

    public List<RatingAvg> getRatingAverages(List<Integer> toba_ids) throws Exception {
        String url = app.getServiceUrl() + "/api/ratings.php?operation=get_rating_avg";

        // The id list is posted as the request object, and the reply is mapped to an array of
        // averages.
        RatingAvg[] ret = (RatingAvg[]) http.postObject(url, toba_ids, RatingAvg[].class);

        List<RatingAvg> list = Arrays.asList(ret);

        return list;
    }

    public void sendMessage(String email, String device_id, int toba_id, String msg) throws Exception {
        // The TreeMap keeps keys sorted as device_id, email, message, toba_id. Its Object value
        // type lets toba_id be stored as an Integer next to the strings.
        Map<String, Object> params = new TreeMap<String, Object>();
        params.put("email", email);
        params.put("device_id", device_id);
        params.put("toba_id", toba_id);
        params.put("message", msg);

        String url = app.getServiceUrl() + "/api/message.php";

        String ret = http.postObject(url, params);
        ret = ret.trim();

        if (!ret.equals("SUCCESS"))
            throw new Exception("Bad response");
    }

    public void sendCorrection(Correction correction) throws Exception {
        String url = app.getServiceUrl() + "/api/correction.php";

        String ret = http.postObject(url, correction);
        ret = ret.trim();

        if (!ret.equals("SUCCESS"))
            throw new Exception("Bad response");
    }

    /**
     * Opens a direct connection with 30-second connect and read timeouts, and the caller owns the
     * returned stream and must close it. Any exception is printed and gives null, including
     * HttpURLConnection's IOException on an error status.
     */
    public InputStream getImage(int toba_id, int maxwidth, int maxheight) {
        try {

            String url = app.getServiceUrl() + "/api/image.php?toba_id=" + toba_id + "&maxwidth=" + maxwidth + "&maxheight=" + maxheight;

            URLConnection conn = new URL(url).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            InputStream is = conn.getInputStream();

            return is;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public int getImageMTime(int toba_id) throws Exception {
        String url = app.getServiceUrl() + "/api/image_mtime.php?toba_id=" + toba_id;

        // The reply must map to an Integer. A null result throws a NullPointerException at
        // intValue.
        Integer ret = (Integer) http.getObject(url, Integer.class);

        return ret.intValue();
    }

    /**
     * Sends the file as one multipart/form-data part named uploadedfile, with email and device id
     * URL-encoded into the query string. Only HTTP 200 counts as success. The finally block closes
     * the input file and disconnects on every path, including exceptions thrown while writing.
     */
    public void uploadFile(String email, String device_id, int toba_id, File file) throws Exception {
        FileInputStream fileInputStream = new FileInputStream(file);
        HttpURLConnection conn = null;

        try {
            String urlString = app.getServiceUrl() + "/api/image_upload.php?email=" + URLEncoder.encode(email, "UTF-8") + "&device_id=" + URLEncoder.encode(device_id, "UTF-8") + "&toba_id=" + toba_id;

            conn = (HttpURLConnection) new URL(urlString).openConnection();
            // The boundary written into the body must match the one declared in Content-Type. The
            // part opens with --BOUNDARY, and the body ends with --BOUNDARY--.
            final String BOUNDARY = "*****";
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("User-Agent", "Wget/1.13.4 (linux-gnu)");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
            conn.setRequestProperty("uploaded_file", "uploadedfile");
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes("--" + BOUNDARY + "\r\n");
            dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"image.jpg\"" + "\r\n");
            dos.writeBytes("\r\n");
            // Chunk size is what available() reports, capped at 1 MiB. A 3 MiB file goes out as
            // three 1 MiB writes, and the loop ends when a read returns 0. An empty file gives a
            // zero-length buffer, skips the loop and sends an empty part.
            int bufferSize = Math.min(fileInputStream.available(), 1 * 1024 * 1024);
            byte[] buffer = new byte[bufferSize];
            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            while (bytesRead > 0) {
                dos.write(buffer, 0, bytesRead);
                bufferSize = Math.min(fileInputStream.available(), 1 * 1024 * 1024);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }
            dos.writeBytes("\r\n");
            dos.writeBytes("--" + BOUNDARY + "--" + "\r\n");
            // Asking for the response code completes the request. The status is logged before it
            // is checked below.
            int serverResponseCode = conn.getResponseCode();
            String serverResponseMessage = conn.getResponseMessage();
            Log.i("TrafikTerkep", "HTTP Response is : " + serverResponseMessage + ": " + serverResponseCode);
            fileInputStream.close();
            dos.flush();
            dos.close();

            if (serverResponseCode != HttpURLConnection.HTTP_OK)
                throw new Exception("HTTP error code: " + serverResponseCode);
        } finally {
            fileInputStream.close();
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Holds the error report to be posted, in three public string fields: app name, version and
     * report text.
     */
    private static class ErrorReport {
        public String version;
        public String report;
        public String appname;
    }

    /**
     * Unlike the submit methods, this returns the trimmed reply without checking it for SUCCESS
     * and leaves its meaning to the caller.
     */
    public String sendErrorReport(String errorReport) throws Exception {
        http.setDefaultErrMessage("error report error");
        http.setNetErrMessage("network I/O error");
        http.setNoNetErrMessage("no network");
        http.setErrMessages(null);

        ErrorReport payload = new ErrorReport();
        payload.appname = app.getString(R.string.app_name_short);
        payload.version = AppInfo.getVersion(app);
        payload.report = errorReport;

        String url = app.getServiceUrl() + "/api/error_report.php";
        String ret = http.postObject(url, payload);
        ret = ret.trim();

        return ret;
    }
}
