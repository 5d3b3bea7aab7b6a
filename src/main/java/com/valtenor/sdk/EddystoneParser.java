/*
 * Parses Eddystone service data from a BLE scan into a flat string map tagged with the frame type.
 * parseServiceData takes the frame bytes stored under a fixed service UUID key, and
 * detectFrameType reads the first byte to pick the frame type. The matching fill method checks
 * length and type before copying raw fields into a TelemetryFrame, UidFrame or UrlFrame. The
 * matching toMap method then turns those bytes into numbers or a decoded URL string. An unknown
 * type or a failed check makes the whole parse return null.
 */
package com.valtenor.sdk;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

class EddystoneParser {

    /**
     * Codes compared against the first byte of a frame. UNKNOWN is only the default result of
     * detectFrameType, and its code is never compared.
     */
    enum FrameType {
        UNKNOWN((byte) -1), // Used internally

        UID((byte) 0x00),

        URL((byte) 0x10),

        TELEMETRY((byte) 0x20);

        private byte frameTypeCode;

        FrameType(byte frameTypeCode) {
            this.frameTypeCode = frameTypeCode;
        }

        public byte getCode() {
            return frameTypeCode;
        }
    }

    private static String EDDYSTONE_SERVICE_UUID_STRING = "0000FEAA-0000-1000-8000-00805F9B34FB";

    private static ParcelUuid serviceUuid = BaseScanner.parcelUuidFromBytes(new byte[]{(byte)0xaa, (byte)0xfe});

    static Map<String, String> parseServiceData(Map<ParcelUuid, byte[]> serviceData) {
        // A map with no entry under serviceUuid yields null here. detectFrameType reports that as
        // UNKNOWN, so the method returns null.
        byte[] frameBytes = serviceData.get(serviceUuid);

        // Detect the frame type and then parse it
        FrameType frameType = detectFrameType(frameBytes);
        if (frameType == FrameType.TELEMETRY) {
            return parseTelemetry(frameBytes);
        } else if (frameType == FrameType.UID) {
            return parseUid(frameBytes);
        } else if (frameType == FrameType.URL) {
            return parseUrl(frameBytes);
        }
        return null;
    }

    private static FrameType detectFrameType(byte[] scanRecord) {
        FrameType frameType = FrameType.UNKNOWN;
        // A lone type byte with no payload is reported as UNKNOWN.
        if (scanRecord != null && scanRecord.length > (1)) { // More than one byte is needed
            byte parsedFrameType = scanRecord[0]; // The first byte holds the frame type
            if (parsedFrameType == FrameType.UID.getCode()) {
                frameType = FrameType.UID;
            } else if (parsedFrameType == FrameType.TELEMETRY.getCode()) {
                frameType = FrameType.TELEMETRY;
            } else if (parsedFrameType == FrameType.URL.getCode()) {
                frameType = FrameType.URL;
            }
        }
        return frameType;
    }

    private static Map<String, String> parseTelemetry(byte[] frameBytes) {
        EddystoneParser.TelemetryFrame frame = new EddystoneParser.TelemetryFrame();
        if (fillTelemetryFrame(frame, frameBytes)) {
            return telemetryToMap(frame);
        }
        return null;
    }

    private static Map<String, String> parseUid(byte[] frameBytes) {
        EddystoneParser.UidFrame frame = new EddystoneParser.UidFrame();
        if (fillUidFrame(frame, frameBytes)) {
            return uidToMap(frame);
        }
        return null;
    }

    private static Map<String, String> parseUrl(byte[] frameBytes) {
        EddystoneParser.UrlFrame frame = new EddystoneParser.UrlFrame();
        if (fillUrlFrame(frame, frameBytes)) {
            return urlToMap(frame);
        }
        return null;
    }

    private static boolean fillTelemetryFrame(TelemetryFrame frame, byte[] frameBytes) {
        // Exactly 14 bytes are accepted; any other length, including one with extra trailing
        // bytes, is rejected.
        if (frameBytes != null && frameBytes.length == (1 + 1 + 2 + 2 + 4 + 4)) { // frameType, version, battery, temp, adCount, uptime
            if (frameBytes[0] == EddystoneParser.FrameType.TELEMETRY.getCode()) { // Make sure the frame type matches what is expected
                frame.frameType = frameBytes[0];

                int startPos = 1;
                // The version byte is cast to char, so a byte above 0x7F sign-extends; for example
                // 0x80 becomes char 0xFF80.
                frame.version = ((char) frameBytes[startPos++]);

                // Fields are copied in wire order, and each copy advances startPos by its array
                // length from the TelemetryFrame constructor. Battery sits at offset 2,
                // temperature at 4, the advertisement count at 6 and uptime at 10.
                System.arraycopy(frameBytes, startPos, frame.batteryVoltage, 0, frame.batteryVoltage.length);
                startPos += frame.batteryVoltage.length;

                System.arraycopy(frameBytes, startPos, frame.temperature, 0, frame.temperature.length);
                startPos += frame.temperature.length;

                System.arraycopy(frameBytes, startPos, frame.advertisementCount, 0, frame.advertisementCount.length);
                startPos += frame.advertisementCount.length;

                System.arraycopy(frameBytes, startPos, frame.uptime, 0, frame.uptime.length);
                startPos += frame.uptime.length;
                return true;
            }
        }
        // Returns false when the length or type byte does not match a telemetry frame.
        return false;
    }

    private static boolean fillUidFrame(UidFrame frame, byte[] frameBytes) {
        // Accepts 20 bytes or 18 (20 minus the 2-byte instanceId). Only the type, the tx power and
        // the 16-byte namespace at offsets 2 to 17 are copied, and both lengths contain those
        // offsets.
        if (frameBytes != null && frame != null && frameBytes[0] == EddystoneParser.FrameType.UID.getCode() && (frameBytes.length == 20 || frameBytes.length == 20 - frame.instanceId.length)) { // frameType, txpower, namespace (16 bytes)
            int startPos = 0;
            frame.frameType = frameBytes[startPos++];
            // Casting a byte to char sign-extends: 0xEC (-20) becomes char 0xFFEC, which uidToMap
            // narrows back to -20.
            frame.txPower = (char) frameBytes[startPos++];
            System.arraycopy(frameBytes, startPos, frame.namespaceId, 0, frame.namespaceId.length);
            startPos += frame.namespaceId.length;
            return true;
        }
        return false;
    }

    private static boolean fillUrlFrame(UrlFrame frame, byte[] frameBytes) {
        if (frameBytes != null && frame != null && frameBytes[0] == EddystoneParser.FrameType.URL.getCode()) { // frameType, txpower, urlScheme, encodedUrl ...

            // Example: a 10-byte frame leaves 7 encoded URL bytes after the type, tx power and
            // scheme bytes.
            int encodedUrlLength = frameBytes.length - 3; // Remove the three fields above (encoded url content size is frame size minus the three required fields)
            if (encodedUrlLength >= 0) {
                int startPos = 0;
                frame.frameType = frameBytes[startPos++];
                frame.txPower = (char) frameBytes[startPos++];
                frame.urlSchemeCode = frameBytes[startPos++];
                // A body is copied only when it is longer than one byte. Otherwise encodedLength
                // keeps its default 0, and urlToMap emits only the scheme prefix.
                if (encodedUrlLength > 1) {
                    frame.encodedUrl = new byte[encodedUrlLength];
                    frame.encodedLength = (byte) encodedUrlLength;
                    System.arraycopy(frameBytes, startPos, frame.encodedUrl, 0, encodedUrlLength);
                }

                return true;
            }
        }
        return false;
    }

    private static Map<String, String> telemetryToMap(TelemetryFrame frame) {
        // First byte is the whole part and second the fraction in 1/256 steps; e.g. 0x16, 0x80
        // gives 22 + 128/256 = 22.5. The whole part is signed; the fraction byte is unsigned.
        float temperature = frame.temperature[0] + ((frame.temperature[1] & 0xFF) / 256F);
        // Bytes are masked with 0xFF so the low byte cannot sign-extend over the high byte.
        int batteryVoltage = ((frame.batteryVoltage[0] & 0xFF) << 8 | (frame.batteryVoltage[1] & 0xFF));
        // Each byte is masked and widened to long before shifting, so the result stays unsigned.
        long uptime = (frame.uptime[0] & 0xFFL) << 24 | (frame.uptime[1] & 0xFFL) << 16 | (frame.uptime[2] & 0xFFL) << 8 | (frame.uptime[3] & 0xFFL);
        // Example: bytes 00 00 01 2C give 256 + 44 = 300.
        long adCount = (frame.advertisementCount[0] & 0xFFL) << 24 | (frame.advertisementCount[1] & 0xFFL) << 16 | (frame.advertisementCount[2] & 0xFFL) << 8 | (frame.advertisementCount[3] & 0xFFL);

        Map<String, String> adDataMap = new HashMap<>();
        // The type key tells consumers which of the other keys are present. Values are stored as
        // decimal strings, for example 22.5 for the temperature example above.
        adDataMap.put("BC_AD_DATA_TYPE_KEY", "BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY");
        adDataMap.put("BC_AD_DATA_TEMP_KEY", String.valueOf(temperature));
        adDataMap.put("BC_AD_DATA_BATTERY_LEVEL_KEY", String.valueOf(batteryVoltage));
        adDataMap.put("BC_AD_DATA_AD_COUNT_KEY", String.valueOf(adCount));
        adDataMap.put("BC_AD_DATA_UPTIME_KEY", String.valueOf(uptime));
        return adDataMap;
    }

    private static Map<String, String> uidToMap(UidFrame frame) {
        // Only the 16 namespace bytes form the UID string.
        String uid = HexUtils.toHex(frame.namespaceId, false);

        Map<String, String> adDataMap = new HashMap<>();
        adDataMap.put("BC_AD_DATA_TYPE_KEY", "BC_AD_DATA_TYPE_EDDYSTONE_UID_KEY");
        // Narrows txPower back to a byte, recovering the signed dBm value from the sign-extended
        // char noted in fillUidFrame.
        adDataMap.put("BC_AD_DATA_TX_POWER_LEVEL_KEY", String.valueOf((int) (byte) frame.txPower));
        adDataMap.put("BC_AD_DATA_EDDYSTONE_UID_STRING_KEY", uid);
        return adDataMap;
    }

    private static Map<String, String> urlToMap(UrlFrame frame) {
        byte encodedUrlScheme = frame.urlSchemeCode;
        // The scheme byte is sign-extended, so codes of 0x80 and above become negative and find no
        // prefix. An unknown code adds no prefix, which leaves only the decoded body.
        String urlSchemePrefix = urlPrefixes.get((int) encodedUrlScheme);

        StringBuilder url = new StringBuilder();
        if (urlSchemePrefix != null) {
            url.append(urlSchemePrefix);
        }
        byte encodedValue;
        for (int b = 0; b < (int) frame.encodedLength; ++b) {
            encodedValue = frame.encodedUrl[b];
            // Bytes 0 to 13 expand to a domain suffix from urlSuffixes; for example, 7 appends
            // .com. Any other byte is appended as a single character, so 0x61 appends 'a'.
            String decodedValue = urlSuffixes.get((int) encodedValue);
            if (decodedValue != null) {
                url.append(decodedValue);
            } else {
                url.append((char) encodedValue);
            }
        }

        Map<String, String> adDataMap = new HashMap<>();
        adDataMap.put("BC_AD_DATA_TYPE_KEY", "BC_AD_DATA_TYPE_EDDYSTONE_URL_KEY");
        adDataMap.put("BC_AD_DATA_EDDYSTONE_URL_STRING_KEY", url.toString());
        // The scheme is also stored as its signed numeric code, so a consumer can read it even
        // when no prefix was found.
        adDataMap.put("BC_AD_DATA_EDDYSTONE_URL_SCHEME_KEY", String.valueOf((int)encodedUrlScheme));
        return adDataMap;
    }

    static class TelemetryFrame {

        byte frameType;

        char version;

        byte[] batteryVoltage;

        byte[] temperature;

        byte[] advertisementCount;

        byte[] uptime;

        public TelemetryFrame() {
            super();
            // These array sizes set how many bytes fillTelemetryFrame copies. With the type and
            // version bytes they add up to the 14-byte length it requires.
            batteryVoltage = new byte[2];
            temperature = new byte[2];
            advertisementCount = new byte[4];
            uptime = new byte[4];
        }

    }

    static class UidFrame {

        byte frameType;

        char txPower;

        byte[] namespaceId;

        byte[] instanceId;

        public UidFrame() {
            super();
            // fillUidFrame copies the 16 bytes of namespaceId; the length of instanceId is used
            // only in the 18-byte length check.
            this.namespaceId = new byte[16];
            this.instanceId = new byte[2];
        }
    }

    static class UrlFrame {

        byte frameType;

        char txPower;

        byte urlSchemeCode;

        /**
         * Number of bytes urlToMap reads from encodedUrl; encodedUrl stays null while this is 0.
         */
        byte encodedLength;

        byte[] encodedUrl;

    }

    /**
     * Double-brace initialisation creates an anonymous SparseArray subclass that is filled once
     * when the class loads. Lookups of absent keys return null, and urlToMap relies on that.
     */
    private static final SparseArray<String> urlPrefixes = new SparseArray<String>() {
        {
            put(0, "http://www.");
            put(1, "https://www.");
            put(2, "http://");
            put(3, "https://");
            put(4, "urn:uuid:");
        }
    };

    /**
     * Codes 0 to 6 add a trailing slash and 7 to 13 do not.
     */
    private static final SparseArray<String> urlSuffixes = new SparseArray<String>() {
        {
            put(0, ".com/");
            put(1, ".org/");
            put(2, ".edu/");
            put(3, ".net/");
            put(4, ".info/");
            put(5, ".biz/");
            put(6, ".gov/");
            put(7, ".com");
            put(8, ".org");
            put(9, ".edu");
            put(10, ".net");
            put(11, ".info");
            put(12, ".biz");
            put(13, ".gov");
        }
    };

}
