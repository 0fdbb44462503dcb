/*
 * Asks a remote SOAP service for the newest version of an app and returns what the service
 * reports. startCheckUpdateService builds an XML request with mackRequest and sends it through
 * requestWithResponse as the single string property of a SOAP call. It then parses the XML reply
 * for a Result code and the MsgBody fields. A static counter numbers each request. Transport
 * failures map to codes above ERROR_CODE_OFFSET, while a non-200 Result from the reply is returned
 * unchanged.
 */
package com.melraro.android.update;

import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.melraro.client.TSXMLHelper;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class WebHelper {
    private static final String URL = "http://203.0.113.10:9580/appver/service/qx_appver_service.php?wsd";
    private static final String NAMESPACE = "http://tempuri.org/WSService/";
    private static final String NAME = "getRequest";
    private static final String PROPERTY_NAME = "request";
    private static final String VERSION = "1.0";

    private static final String QUERY_APP_NEWEST_VER = "QUERY_APP_NEWEST_VER";

    /**
     * Added to transport and server error codes so they stay apart from the zero success value;
     * requestWithResponse returns this offset plus one for a failed call.
     */
    private static final int ERROR_CODE_OFFSET = 9000;
    /**
     * Returned by checkResponese when the JSON holder, its "response" object or its errorcode is
     * missing or unreadable.
     */
    public static final int ERROR_RESPONSE = (9000 + 2);

    /**
     * Read and then incremented by startCheckUpdateService, so successive requests carry MsgSeq 1,
     * 2, 3 and so on; all callers in the process share it.
     */
    private static int sSeqNO = 1;

    private static final String tag = "UPDATE";


    /**
     * Returns 0 when the server answers with Result 200, the Result value itself when it differs,
     * or the transport error code. On success versionCodes[0], [1] and [2] receive Ver, LeastVer
     * and Desc, and downLoadUrl[0] receives URL, so versionCodes needs at least three slots.
     * Entries absent from the reply are left untouched.
     */
    public static int startCheckUpdateService(String appId,
                                              String[] versionCodes,
                                              String[] downLoadUrl)
            throws ParserConfigurationException, IOException, SAXException {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String datetime = sdf.format(new Date());
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("AppID", appId);
        String request = mackRequest(VERSION,
                QUERY_APP_NEWEST_VER,
                sSeqNO++,
                datetime,
                map);
        // One-slot holder through which requestWithResponse hands back the reply text.
        String[] result = new String[1];
        int ret = requestWithResponse(request, result);
        if (ret == 0) {
            // Parsing happens only after a successful call, since result[0] stays null otherwise.
            Element ele = TSXMLHelper.parseXML(result[0]);
            // Scans the reply's top-level children for the first Result element; if there is none,
            // ret stays 0 and the MsgBody is still read.
            for (Element child = TSXMLHelper.getFirstChildElement(ele); child != null; child = TSXMLHelper.getNextSibling(child)) {
                if (child.getTagName().equals("Result")) {
                    String code = child.getTextContent();
                    ret = Integer.parseInt(code);
                    // Example: a Result of 404 is returned at once as 404, while 200 becomes 0 so
                    // callers see the same success value as from the transport step.
                    if (ret != 200) {
                        return ret;
                    }else
                        ret = 0;
                    break;
                }
            }

            // A second pass over the same children finds MsgBody wherever it sits relative to
            // Result; only the first MsgBody is read.
            for (Element child = TSXMLHelper.getFirstChildElement(ele); child != null; child = TSXMLHelper.getNextSibling(child)) {
                if (child.getTagName().equals("MsgBody")) {
                    for (Element msg_body_child = TSXMLHelper.getFirstChildElement(child); msg_body_child != null; msg_body_child = TSXMLHelper.getNextSibling(msg_body_child)) {
                        if (msg_body_child.getTagName().equals("Ver")) {
                            String ver = msg_body_child.getTextContent();
                            versionCodes[0] = ver;
                        } else if (msg_body_child.getTagName().equals("URL")) {
                            downLoadUrl[0] = msg_body_child.getTextContent();
                        } else if (msg_body_child.getTagName().equals("LeastVer")) {
                            String leastVer = msg_body_child.getTextContent();
                            versionCodes[1] = leastVer;
                        } else if (msg_body_child.getTagName().equals("Desc")) {
                            String log = msg_body_child.getTextContent();
                            versionCodes[2] = log;
                        }
                    }
                    break;
                }
            }
        }


        return ret;
    }

    /**
     * Builds a Request element with Version, MsgType, MsgSeq, TimeStamp and MsgBody children in
     * that order and serializes it to a string. Each map entry becomes a MsgBody child named by
     * its key and holding value.toString(), in the map's iteration order, so a null value throws
     * NullPointerException.
     */
    private static String mackRequest(String versionValue,
                                      String msgTypeValue,
                                      int msgSeqValue,
                                      String dateTimeValue,
                                      Map<String, Object> msgBodyMap)
            throws ParserConfigurationException {
        Element request = TSXMLHelper.createElement(null, "Request");

        Element version = TSXMLHelper.createElement(request, "Version");
        TSXMLHelper.createText(version, versionValue);
        Element msgType = TSXMLHelper.createElement(request, "MsgType");
        TSXMLHelper.createText(msgType, msgTypeValue);
        Element msgSeq = TSXMLHelper.createElement(request, "MsgSeq");
        TSXMLHelper.createText(msgSeq, String.valueOf(msgSeqValue));
        Element timeStamp = TSXMLHelper.createElement(request, "TimeStamp");
        TSXMLHelper.createText(timeStamp, dateTimeValue);
        Element msgBody = TSXMLHelper.createElement(request, "MsgBody");

        Iterator<Map.Entry<String, Object>> it = msgBodyMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            Element subEle = TSXMLHelper.createElement(msgBody, entry.getKey());
            TSXMLHelper.createText(subEle, entry.getValue().toString());
        }

        return TSXMLHelper.node2string(request);
    }

    /**
     * Checks whether the response value means an error.
     *
     * @param obj holder of the response object; replaced by the inner "response" object on success
     * @return 0 on success, otherwise an error code
     */
    private static int checkResponese(JSONObject[] obj) {
        // Zero means success; every failure path below sets a nonzero code.
        int result = 0;
        if (obj == null || obj.length == 0 || obj[0] == null) {
            result = ERROR_RESPONSE;
        } else {
            try {
                JSONObject resp = obj[0].getJSONObject("response");
                if (resp == null) {
                    result = ERROR_RESPONSE;
                } else {
                    String strErrorCode = resp.getString("errorcode");
                    if (strErrorCode == null) {
                        result = ERROR_RESPONSE;
                    } else {
                        // After the "0x" prefix is stripped, the rest is still parsed as a decimal
                        // number, so "0x12" gives 12.
                        if (strErrorCode.startsWith("0x")) {
                            result = Integer.parseInt(strErrorCode.substring(2));
                        } else {
                            result = Integer.parseInt(strErrorCode);
                        }
                        if (result == 0) {
                            // remove response head,the result will be pure data
                            obj[0] = resp;
                        } else {
                            // A nonzero server code is shifted into the error range, for example
                            // errorcode "5" returns 9005.
                            result += ERROR_CODE_OFFSET;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                result = ERROR_RESPONSE;
            }
        }
        return result;
    }

    /**
     * Sends the request string as the "request" property of a SOAP 1.1 getRequest call and stores
     * the primitive reply text in result[0]. Returns 0 on success or ERROR_CODE_OFFSET + 1 on any
     * exception, leaving result[0] unchanged.
     */
    private static int requestWithResponse(String request, String[] result) {
        int errorCode = 0;
        Log.i(tag, request);
        SoapObject soapObject = new SoapObject(NAMESPACE, NAME);
        soapObject.addProperty(PROPERTY_NAME, request);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.bodyOut = soapObject;
        envelope.dotNet = true;
        envelope.setOutputSoapObject(soapObject);
        HttpTransportSE httpTranstation = new HttpTransportSE(URL);
        // Debug mode keeps requestDump and responseDump, which the catch block logs when a call
        // fails.
        httpTranstation.debug = true;
        try {
            httpTranstation.call(NAMESPACE + NAME, envelope);
            // The cast expects a simple value; a complex reply throws ClassCastException, which
            // the catch turns into the error code.
            result[0] = ((SoapPrimitive)envelope.getResponse()).toString();
            Log.i(tag, result[0]);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(tag, ""+httpTranstation.requestDump);
            Log.e(tag, ""+httpTranstation.responseDump);
            errorCode = ERROR_CODE_OFFSET + 1;
        }
        return errorCode;
    }

    /**
     * Makes the same call as requestWithResponse but ignores the reply and only prints failures,
     * so the caller gets no signal of success.
     */
    private static void requestNoResponse(String request) {
        Log.i(tag, request);
        SoapObject soapObject = new SoapObject(NAMESPACE, NAME);
        soapObject.addProperty(PROPERTY_NAME, request);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.bodyOut = soapObject;
        envelope.dotNet = true;
        envelope.setOutputSoapObject(soapObject);
        HttpTransportSE httpTranstation = new HttpTransportSE(URL);
        httpTranstation.debug = true;
        try {
            httpTranstation.call(NAMESPACE + NAME, envelope);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
