/*
 * A wizard step where the user picks a beacon region and enters iBeacon major/minor values and an
 * Eddystone instance ID and URL. onCreateView reads the regions and step number from the
 * arguments, fills the spinner, and then updateFields fills the inputs and enables or disables
 * them. That depends on the chosen region, on the beacon from rootFragment, and on the beacon mode
 * id that WizardChooseModeFragment stored in the shared settings. isNextEnabled stores the region
 * and UUID, then checks each input in turn and stops at the first invalid one with a toast. Values
 * that pass are written to the same settings map. encodeEddystoneUrl compresses a URL with the
 * prefix and suffix tables so that its encoded length can be checked.
 */
package com.valtenor.bcreveal.wizard;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;

import com.valtenor.bcreveal.R;
import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCBeaconRegion;
import com.valtenor.sdk.BCEddystone;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WizardBeaconRegionFragment extends WizardStepFragment {

    // URL Scheme Prefix
    // Eddystone-URL frames broadcast the URL using a compressed encoding format in order to fit more within the limited advertisement packet.
    // This encoding is used to represent "today's" common URL schemes
    private static final SparseArray<String> URL_PREFIXES = new SparseArray<String>() {
        {
            put(0, "http://www.");
            put(1, "https://www.");
            put(2, "http://");
            put(3, "https://");
            put(4, "urn:uuid:");
        }
    };

    /**
     * Suffix codes. The forms ending in "/" (0–6) come before the bare ones (7–13), so ".com/" is
     * chosen over ".com" when both would match.
     */
    private static final SparseArray<String> URL_SUFFIXES = new SparseArray<String>() {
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



    /**
     * These views are bound by injectViews in onCreateView and must not be used before it runs.
     */
    @InjectView(R.id.tv_step) TextView tv_step;
    @InjectView(R.id.tv_uuid) TextView tv_uuid;
    @InjectView(R.id.et_major) EditText et_major;
    @InjectView(R.id.et_minor) EditText et_minor;
    @InjectView(R.id.tv_eddy_namespace) TextView tv_namespace;
    @InjectView(R.id.et_eddy_instance) EditText et_instance;
    @InjectView(R.id.et_eddy_url) EditText et_url;
    @InjectView(R.id.sp_region) Spinner sp_region;

    /**
     * regions comes from the fragment arguments; region is the one currently chosen, and stays
     * null until a region id matches.
     */
    BCBeaconRegion[] regions;
    BCBeaconRegion region;

    /**
     * Set only by a successful parse in updateFields; a later failed parse leaves the previous
     * value. A null value means no mode is known.
     */
    Integer beaconMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_wizard_beacon_region, container, false);
        injectViews(v);

        Bundle args = getArguments();
        if (args != null) {
            regions = (BCBeaconRegion[]) args.getParcelableArray("beaconregions");
            wizardStep = args.getInt("wizard_step");
        }

        // wizardStep is zero-based, so step 0 is shown as "Step 1".
        tv_step.setText("Step " + (wizardStep+1));

        // The spinner must be filled first, because it sets region, and updateFields does nothing
        // while region is null.
        populateRegionSpinner();
        updateFields();

        return v;
    }

    /**
     * The region to preselect is the id stored in settings, or else the beacon's current region
     * id. Ids are compared ignoring case. If several regions match, the last one wins, because the
     * loop keeps overwriting region.
     */
    private void populateRegionSpinner() {
        if (regions != null) {
            // first, see if one has already been selected by the user or configured already
            String bcsRegionId = rootFragment.getSettings().get("BC_SETTINGS_UPDATE_REGION_ID_KEY");
            if (TextUtils.isEmpty(bcsRegionId)) {
                // this is the beacon's current region id
                bcsRegionId = rootFragment.getBeacon().getBeaconRegion().getId();
            }

            // create an array of region names
            List<String> regionNames = new ArrayList<String>();
            int selectedRegionIndex = -1;

            for(int i = 0; i < regions.length; i++) {
                regionNames.add(regions[i].getName());
                if (regions[i].getId().equalsIgnoreCase(bcsRegionId)) {
                    selectedRegionIndex = i;
                    region = regions[i];
                }
            }

            // If no region id matches, the spinner gets no adapter and region stays null, and the
            // updateFields call that follows draws no region.
            if (selectedRegionIndex != -1) {
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
                        regionNames);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                sp_region.setAdapter(dataAdapter);

                sp_region.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        // pull the selected region from list of regions
                        region = regions[pos];

                        // Names were added in the same order as the regions array, so pos indexes
                        // the matching region; the inputs are then redrawn for it.
                        updateFields();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                // The spinner opens on the matched region.
                sp_region.setSelection(selectedRegionIndex);
            }
        }
    }

    /**
     * Does nothing unless both the beacon and a region are present. First it fills the values from
     * the region, then lets the beacon mode override which inputs are enabled, and finally
     * re-locks major and minor for the system UUID.
     */
    private void updateFields() {
        BCBeacon beacon = rootFragment.getBeacon();
        if (beacon != null && this.region != null) {
            BCBeaconRegion region = this.region;

            tv_uuid.setText(region.getProximityUUIDString());

            // iBeacon updates
            if ("61687109-905F-4436-91F8-E602F514C96D".equalsIgnoreCase(region.getProximityUUIDString())) {
                // disable these fields if this is the System BC iBeacon UUID
                et_major.setEnabled(false);
                // For the system UUID, major and minor are cleared and marked "System" rather than
                // left editable.
                et_major.setText("");
                et_major.setHint("System");
                et_minor.setEnabled(false);
                et_minor.setText("");
                et_minor.setHint("System");
            } else {
                // A region without a fixed major is editable. It is prefilled with the beacon's
                // own major only when the beacon is already in this region.
                if (region.getMajor() == null) {
                    et_major.setEnabled(true);
                    et_major.setHint(R.string.text_required);
                    if (beacon.getBeaconRegion().getId().equalsIgnoreCase(region.getId())) {
                        et_major.setText(beacon.getMajor().toString());
                    } else {
                        et_major.setText("");
                    }
                } else {
                    // A region that fixes the major shows it read-only.
                    et_major.setEnabled(false);
                    et_major.setText(region.getMajor().toString());
                }

                if (region.getMinor() == null) {
                    et_minor.setEnabled(true);
                    et_minor.setHint(R.string.text_required);
                    if (beacon.getBeaconRegion().getId().equalsIgnoreCase(region.getId())) {
                        et_minor.setText(beacon.getMinor().toString());
                    } else {
                        et_minor.setText("");
                        // Replaces the "required" hint set just above when the beacon is in a
                        // different region.
                        et_minor.setHint(R.string.text_optional);
                    }
                } else {
                    et_minor.setEnabled(false);
                    et_minor.setText(region.getMinor().toString());
                }
            }

            // Eddystone updates
            tv_namespace.setText(region.getNamespaceID());

            BCEddystone eddystone = beacon.getEddystone();
            if(eddystone!=null) {
                // Without Eddystone data on the beacon, these two inputs keep whatever text they
                // already had.
                et_instance.setText(eddystone.getInstanceID());
                et_url.setText(eddystone.getURL());
            }

            // Reset to "required" each time; it is relaxed to "optional" further down unless the
            // mode is 5.
            et_url.setHint(R.string.text_required);

            String beaconModeID = rootFragment.getSettings().get("BC_SETTINGS_UPDATE_BEACON_MODE_ID_KEY");
            try {
                beaconMode = Integer.parseInt(beaconModeID);

                // These enabled states override the ones set above. For example, a region that
                // fixes the major still has that input enabled again in mode 2 or 3. Mode 1 locks
                // all four inputs, modes 2 and 3 allow only major and minor, modes 4 and 5 allow
                // only instance and URL, and any other number allows all four.
                switch (beaconMode) {
                    case 1:
                        et_major.setEnabled(false);
                        et_minor.setEnabled(false);
                        et_instance.setEnabled(false);
                        et_url.setEnabled(false);
                        break;

                    case 2:  // no break
                    case 3:
                        et_major.setEnabled(true);
                        et_minor.setEnabled(true);
                        et_instance.setEnabled(false);
                        et_url.setEnabled(false);
                        break;

                    case 4:  // no break
                    case 5:
                        et_major.setEnabled(false);
                        et_minor.setEnabled(false);
                        et_instance.setEnabled(true);
                        et_url.setEnabled(true);
                        break;

                    default:
                        et_major.setEnabled(true);
                        et_minor.setEnabled(true);
                        et_instance.setEnabled(true);
                        et_url.setEnabled(true);
                        break;
                }


            } catch (NumberFormatException error) {
                // A missing setting or one that is not a number (parseInt throws
                // NumberFormatException for null as well) locks all four inputs.
                et_major.setEnabled(false);
                et_minor.setEnabled(false);
                et_instance.setEnabled(false);
                et_url.setEnabled(false);
            }

            // Repeated because the mode switch may have re-enabled major and minor for the system
            // UUID.
            if ("61687109-905F-4436-91F8-E602F514C96D".equalsIgnoreCase(region.getProximityUUIDString())) {
                et_major.setEnabled(false);
                et_minor.setEnabled(false);
            }

            // The URL is required only in mode 5, which matches the check in isValidUrl.
            if (beaconMode != null && beaconMode != 5) {
                et_url.setHint(R.string.text_optional);
            }
        }
    }

    /**
     * Checks one major or minor entry. Under the system UUID, only an empty entry is valid. Under
     * any other UUID, an empty entry is accepted only when the region leaves the value open (major
     * is null). Anything else must parse as an integer from 0 to 65535, so "70000" or "-1" fails,
     * and so does an empty entry when the region fixes the value.
     */
    private boolean isValidNumber(String str, String uuid, Integer major) {

        boolean isValid = true;

        if("61687109-905F-4436-91F8-E602F514C96D".equalsIgnoreCase(uuid)) {
            if(!TextUtils.isEmpty(str)) {
                // fails because these are not supported for the System BC iBeacon
                isValid = false;
            } else {
                isValid = true;
            }
        } else if(major==null && TextUtils.isEmpty(str)) {
            // the region does not fix this value and nothing was entered, so there is nothing to check
            isValid = true;
        } else {
            try {
                int i = Integer.parseInt(str);
                // The allowed range is that of an unsigned 16-bit value.
                if(i<0 || i>65535) {
                    isValid = false;
                }
            } catch (NumberFormatException nfe){
                isValid = false;
            }
        }

        return isValid;
    }

    private void showToast(String str) {
        Toast.makeText(getActivity(), str, Toast.LENGTH_LONG).show();
    }

    /**
     * Stores the region id and the UUID before any check, so they are saved even when Next is
     * refused. The checks then run in order: major, minor, namespace, instance ID, URL. The first
     * failure shows a toast and skips the rest, and any values already stored stay in the
     * settings. Returns whether the wizard may advance.
     */
    @Override
    public boolean isNextEnabled() {
        boolean success = true;

        if(region!=null) {
            rootFragment.getSettings().put("BC_SETTINGS_UPDATE_REGION_ID_KEY", region.getId());
        }

        // The UUID is read from the text view, so it is whatever updateFields last displayed.
        rootFragment.getSettings().put("BC_SETTINGS_UPDATE_PROXIMITY_UUID_STRING_KEY", tv_uuid.getText().toString());

        if(success) {
            String majorStr = et_major.getText().toString().trim();
            if(!isValidNumber(majorStr, tv_uuid.getText().toString(), region.getMajor())) {
                success = false;
                showToast("Major is invalid.");
            } else {
                // The trimmed text is stored even when empty, which isValidNumber allows in some
                // cases.
                rootFragment.getSettings().put("BC_SETTINGS_UPDATE_MAJOR_KEY", majorStr);
            }
        }

        if(success) {
            String minorStr = et_minor.getText().toString().trim();
            if(!isValidNumber(minorStr, tv_uuid.getText().toString(), region.getMinor())) {
                success = false;
                showToast("Minor is invalid.");
            } else {
                rootFragment.getSettings().put("BC_SETTINGS_UPDATE_MINOR_KEY", minorStr);
            }
        }

        if(success) {
            String namespaceString = tv_namespace.getText().toString();
            if (!TextUtils.isEmpty(namespaceString)) {
                // The namespace is never rejected; it is only stored when present.
                rootFragment.getSettings().put("BC_SETTINGS_UPDATE_EDDYSTONE_NAMESPACE_ID_KEY", namespaceString);
            }
        }

        if(success) {
            String instanceIdString = et_instance.getText().toString().trim();
            // An empty instance id is accepted and not stored.
            if(!isValidInstanceId(instanceIdString)) {
                success = false;
                showToast("Eddystone instance ID is invalid");
            }
            else {
                if (!TextUtils.isEmpty(instanceIdString)) {
                    rootFragment.getSettings().put("BC_SETTINGS_UPDATE_EDDYSTONE_INSTANCE_ID_KEY", instanceIdString);
                }
            }
        }

        if(success) {
            // an invalid URL is not stored and stops the wizard; isValidUrl has said why
            String eddystoneUrl = et_url.getText().toString().trim();
            if(isValidUrl(eddystoneUrl)) {
                if(!TextUtils.isEmpty(eddystoneUrl)) {
                    rootFragment.getSettings().put("BC_SETTINGS_UPDATE_EDDYSTONE_URL_KEY", eddystoneUrl);
                }
            } else {
                success = false;
            }
        }

        return success;
    }


    /**
     * Valid means empty or at most 12 hex digits, i.e. 6 bytes. "-" is rejected explicitly because
     * parseLong would accept a leading minus sign.
     */
    private boolean isValidInstanceId(String str) {
        boolean isValid = true;

        try
        {
            // Twelve hex digits are 48 bits and always fit in a long. For example, "0123456789ab"
            // passes, a 13-character string fails on length, and "xyz" fails to parse.
            if (str.length() > 12 || str.contains("-")) {
                isValid = false;
            } else if (!str.isEmpty()) {
                // The parse only checks that every character is a hex digit; the value is not
                // kept.
                Long in = Long.parseLong(str, 16);
            }
        }
        catch(Exception nfe) {
            isValid = false;
        }

        return isValid;
    }

    private boolean isValidUrl(String url) {
        // A null mode is not treated as URL mode.
        if(beaconMode != null && beaconMode == 5) {
            // Eddystone URL mode - you need a URL
            if (TextUtils.isEmpty(url)) {
                showToast("Url is required.");
                return false;
            } else {
                byte[] encoded = encodeEddystoneUrl(url);
                // A null result means no known scheme prefix was found, and it is reported with
                // the same "required" message.
                if (encoded == null) {
                    showToast("Url is required.");
                    return false;
                } else if (encoded.length > 18) {
                    showToast("Url is too long.");
                    return false;
                } else {
                    return true;
                }
            }
        }

        return true;
    }


    public final static byte[] encodeEddystoneUrl(String url) {
        if (url != null) {
            // Matching uses a lowercase copy, but bytes are copied from the original string, so
            // the case of the rest of the URL is kept.
            String valueStr = url.toLowerCase(Locale.US);
            int prefixPos = -1;
            int prefixIndex = -1;

            // The first table entry found anywhere in the string wins, not the earliest position.
            for (int i = 0; i < URL_PREFIXES.size(); i++) {
                String key = URL_PREFIXES.get(i);
                prefixPos = valueStr.indexOf(key);
                if (prefixPos >= 0) {
                    prefixIndex = i;
                    prefixPos += key.length();
                    break;
                }
            }

            if (prefixPos == -1) {
                // no prefix means we have to bail
                return null;
            }

            int postfixPos = -1;
            int postfixIndex = -1;

            for (int i = 0; i < URL_SUFFIXES.size(); i++) {
                String key = URL_SUFFIXES.get(i);
                // Suffixes are searched only after the scheme. The first table entry found wins,
                // even if another suffix appears earlier in the string.
                postfixPos = valueStr.indexOf(key, prefixPos);
                if (postfixPos >= 0) {
                    postfixIndex = i;
                    break;
                }
            }

            // Each matched piece of text is removed from the length and replaced by one code byte.
            byte[] valueBytes = url.getBytes();
            int length = valueBytes.length;
            if (prefixIndex != -1) {
                length -= URL_PREFIXES.get(prefixIndex).length();
                length++;
            }
            if (postfixIndex != -1) {
                length -= URL_SUFFIXES.get(postfixIndex).length();
                length++;
            }
            // value bytes
            byte[] newValueBytes = new byte[length];
            int counter = 0;
            int offset = 0;
            // The first output byte is the scheme code.
            newValueBytes[counter++] = (byte)prefixIndex;

            if (prefixIndex != -1) {
                offset = URL_PREFIXES.get(prefixIndex).length();
            }

            if (postfixIndex != -1) {
                // Copies the text between scheme and suffix, then writes the suffix code; offset
                // then points just past the suffix in the source bytes.
                System.arraycopy(valueBytes, prefixPos, newValueBytes, counter, postfixPos - prefixPos);
                counter += postfixPos - prefixPos;
                newValueBytes[counter++] = (byte)postfixIndex;
                offset += URL_SUFFIXES.get(postfixIndex).length();
                offset += postfixPos - prefixPos;
            }

            // Copies what follows the suffix, or, when no suffix matched, everything after the
            // scheme.
            System.arraycopy(valueBytes, offset, newValueBytes, counter, valueBytes.length - offset);

            return newValueBytes;
        }
        return null;
    }
}
